/*
 * Tests the address search list. The setup fetches streets and specific places, stores those for
 * the valid municipalities, opens the search and waits until the list has rows. names builds each
 * row's view from the adapter to read its street label, and tap clicks the row with a given label.
 * A concrete place goes straight to the order, while a street with a number range opens a dialog
 * that checks the house number.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.tds.TDS_SoapHelpers;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_XmlParsers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class OrderByAddressTest extends StandInTest {
	private ActivityController<Act_DoOrderByAdrList> searchScreen;
	private Act_DoOrderByAdrList search;
	private ListView list;

	@Before
	public void downloadStreetsAndOpenTheSearch() throws Exception {
		returningUser();
		Robolectric.buildActivity(Act_MainMenu.class).setup();
		// Both results are stored before the search opens, since the screen lists what is already
		// stored.
		TDS_XmlParsers.parseStreetResponse(TDS_SoapHelpers.getStreets(), context(), Act_MainMenu.VALIDMUNICIPALITIES);
		TDS_XmlParsers.parseSpecificStreetResponse(TDS_SoapHelpers.getAllSpecificPlaces(), context(), Act_MainMenu.VALIDMUNICIPALITIES);
		searchScreen = Robolectric.buildActivity(Act_DoOrderByAdrList.class).setup();
		search = searchScreen.get();
		list = (ListView) search.findViewById(android.R.id.list);
		waitFor("the street list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			names.add(((TextView) a.getView(i, null, list).findViewById(R.id.txtGate)).getText().toString());
		}
		return names;
	}

	private void tap(String street) {
		// Rows are found by label, so tap follows the list's current order and filter.
		int i = names().indexOf(street);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	@Test
	public void theStoredStreetsAreListedByNameAndFiltered() throws Exception {
		List<String> all = names();
		// Streets and specific places appear together in one list of eleven rows.
		assertEquals(11, all.size());
		assertEquals("Dronningens gate", all.get(0));
		assertTrue(all.contains("Kristiansand stasjon"));

		search.onQueryTextChange("gate");
		// Filtering is asynchronous. The query matches anywhere in a name, not only at its start,
		// which is why a name ending in "gate" within a longer word is also kept.
		waitFor("the filter", () -> list.getAdapter().getCount() == 3);
		assertEquals(List.of("Dronningens gate", "Markens gate", "Vestre Strandgate"), names());
	}

	@Test
	public void theListStoppedBeforeOrAfterItsLoadIsShownAgain() throws Exception {
		// A second search screen is created, started, stopped and destroyed, possibly before its
		// load finishes. The first screen, recreated afterwards, must still show its rows.
		Robolectric.buildActivity(Act_DoOrderByAdrList.class).create().start().stop().destroy();

		searchScreen.recreate();
		list = (ListView) searchScreen.get().findViewById(android.R.id.list);
		assertEquals("Dronningens gate", names().get(0));
	}

	@Test
	public void aConcreteAddressGoesStraightToTheOrder() {
		tap("Kristiansand stasjon");
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(Act_FinalizeOrder.class.getName(), next.getComponent().getClassName());
		assertTrue(search.isFinishing());
		// A concrete place needs no house number, so its name alone is the full address string.
		assertTrue(Act_MainMenu.currentOrder.tilgate.isKonkret);
		assertEquals("Kristiansand stasjon", Act_MainMenu.currentOrder.komplettGateString());
		assertEquals("1", Act_MainMenu.currentOrder.sone);
	}

	@Test
	public void aStreetWithARangeAsksForANumberInsideIt() {
		tap("Markens gate");
		Dialog d = dialogWith(R.id.edtHusnr);
		EditText nr = (EditText) d.findViewById(R.id.edtHusnr);
		View ok = d.findViewById(R.id.btnDialogOk);

		// For a street numbered 1 to 60, an empty field, 0 and 61 are each refused, and none of
		// them starts a screen.
		ok.performClick();
		assertEquals("Du må fylle inn husnummer før du kan fortsette", ShadowToast.getTextOfLatestToast());
		nr.setText("0");
		ok.performClick();
		assertEquals("Laveste tilgjengelige nummer i gaten du har valgt er 1", ShadowToast.getTextOfLatestToast());
		nr.setText("61");
		ok.performClick();
		assertEquals("Høyeste tilgjengelige nummer i gaten du har valgt er 60", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(search).getNextStartedActivity());

		nr.setText("60");
		((EditText) d.findViewById(R.id.edtBokstav)).setText("B");
		ok.performClick();
		assertEquals(Act_FinalizeOrder.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		// House number and letter are joined with a space in the full address string.
		assertEquals("Markens gate 60 B", Act_MainMenu.currentOrder.komplettGateString());
		assertEquals("1", Act_MainMenu.currentOrder.sone);
	}
}
