/*
 * Sends a pre-validated booking straight through TDS_SoapHelpers and TDS_XmlParsers, without any
 * screen, and checks what StandInServer's dispatch recorded. The from street joins house number
 * and letter, the absent destination goes out as zone 0 with an empty street, and an empty phone
 * number is refused.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import no.cyvaren.apps.taxi.taxibase.tds.TDS_SoapHelpers;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_XmlParsers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class BookingWithoutDestinationTest extends StandInTest {

	@Before
	public void startTheApp() {
		returningUser();
		Robolectric.buildActivity(Act_MainMenu.class).setup();
	}

	private static String book(String phone) {
		return TDS_XmlParsers.parsePreValidatedBooking(TDS_SoapHelpers.doPreValidatedBookingGbookInsert2("Markens gate", "12", "B",
				"Kvadraturen", "4611", "7.996", "58.1467", "1", phone, "Til stasjonen", "Til stasjonen", "2026-12-15T12:00:00", phone));
	}

	@Test
	public void theDispatchServicesReferenceIsReturned() {
		String ref = book("91234567");
		Map<String, String> f = StandInServer.dispatch.bookings.get(ref).fields;
		assertEquals("Markens gate 12B", f.get("fromstreet"));
		assertEquals("0", f.get("tilsonenr"));
		assertEquals("", f.get("tostreet"));
		assertEquals("Android", f.get("bestiltav"));
	}

	@Test
	public void aRefusedBookingGivesUkjent() {
		// The empty phone number is the only difference from the other test's call, so it alone
		// causes the refusal.
		assertEquals("UKJENT", book(""));
		assertEquals(0, StandInServer.dispatch.bookings.size());
	}
}
