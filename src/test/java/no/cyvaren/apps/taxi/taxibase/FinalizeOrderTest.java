/*
 * Exercises the finalize screen against StandInServer. Before each test, pickAStreet starts the
 * main menu, waits until the configuration has set the order delay, clears the shared current
 * order and fills in a street, zone and house number, as if the address search had just finished.
 * The tests then press buttons and check the dispatch's recorded bookings, the saved
 * OrderCollection list, and the dialogs and toasts that appear.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Map;

import no.cyvaren.apps.taxi.taxibase.asyncworkers.ConnectionUtilities;
import no.cyvaren.apps.taxi.taxibase.filestorage.OrderCollection;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;
import no.cyvaren.apps.taxi.taxibase.objs.StreetAdr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.DispatchService;
import standin.StandInServer;

public class FinalizeOrderTest extends StandInTest {
	private Act_FinalizeOrder screen;

	/** The main menu has started and a street was picked in the address search. */
	@Before
	public void pickAStreet() throws Exception {
		returningUser();
		Robolectric.buildActivity(Act_MainMenu.class).setup();
		// CONFIG_ORDER_DELAY is a static that the main menu fills from the configuration in the
		// background. Waiting for 5 makes sure the delay used by the short-gap check is in place.
		waitFor("the configuration", () -> Act_MainMenu.CONFIG_ORDER_DELAY == 5);
		// currentOrder is shared static state, so it is cleared before being refilled.
		Act_MainMenu.currentOrder.clearOrder();
		StreetAdr s = new StreetAdr();
		s.gateadr = "Markens gate";
		s.bydel = "Kvadraturen";
		s.kommune = "Kristiansand";
		s.soneNr = "1";
		Act_MainMenu.currentOrder.tilgate = s;
		Act_MainMenu.currentOrder.sone = "1";
		Act_MainMenu.currentOrder.husnr = "12";
	}

	private Act_FinalizeOrder open() {
		screen = Robolectric.buildActivity(Act_FinalizeOrder.class).setup().get();
		return screen;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void sendingBooksTheTaxiAndKeepsTheOrder() throws Exception {
		open();
		// The phone field starts filled with the number stored for the returning user.
		assertEquals("91234567", text(R.id.edtPhoneNr));
		screen.findViewById(R.id.btnOrder).performClick();
		waitFor("the confirmation", () -> dialogWith(R.id.txtConfirmationMsg) != null);
		Dialog confirm = dialogWith(R.id.txtConfirmationMsg);

		// Only one booking exists at this point, so the first value is the one just sent.
		DispatchService.Booking b = StandInServer.dispatch.bookings.values().iterator().next();
		assertEquals("Takk for bestillingen! Referansenummeret ditt er " + b.ref + ".",
				((TextView) confirm.findViewById(R.id.txtConfirmationMsg)).getText().toString());
		Map<String, String> f = b.fields;
		assertEquals("Markens gate", f.get("fragatenavn"));
		assertEquals("12", f.get("frahusnr"));
		assertEquals("1", f.get("frasonenr"));
		assertEquals("91234567", f.get("tlfnr"));
		assertEquals("Android", f.get("bestiltav"));
		// The message to the car is built from the phone number, the street and house number, and
		// a fixed last line.
		assertEquals("91234567 ønsker taxi kjørt fra adresse:Markens gate 12\nBestilt fra app", f.get("meldingtilbil"));
		// The placed order is saved at index 0 together with the dispatch's reference.
		Order kept = OrderCollection.getRawListReference(context()).get(0);
		assertEquals(OrderState.ORDERED, kept.orderState);
		assertEquals(b.ref, kept.refNumber);

		// Saving as favourite proposes street and number as the name, and the favourite is
		// appended at index 1, after the placed order.
		confirm.findViewById(R.id.btnStoreFav).performClick();
		Dialog fav = dialogWith(R.id.edtFavName);
		assertEquals("Markens gate 12", ((EditText) fav.findViewById(R.id.edtFavName)).getText().toString());
		((EditText) fav.findViewById(R.id.edtFavName)).setText("Jobb");
		fav.findViewById(R.id.btnDialogOk).performClick();
		Order favourite = OrderCollection.getRawListReference(context()).get(1);
		assertEquals(OrderState.FAVOURITE, favourite.orderState);
		assertEquals("Jobb", favourite.favName);

		// a second order from the same screen, for tomorrow, is confirmed and kept as well
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pickTime(tomorrow);
		screen.findViewById(R.id.btnOrder).performClick();
		// The order, the favourite and this second order make three entries, which is how the test
		// knows the second answer has arrived.
		waitFor("the second confirmation", () -> OrderCollection.getRawListReference(context()).size() == 3);
		Order second = OrderCollection.getRawListReference(context()).get(2);
		assertEquals(OrderState.ORDERED, second.orderState);
		assertEquals("Takk for bestillingen! Referansenummeret ditt er " + second.refNumber + ".",
				((TextView) dialogWith(R.id.txtConfirmationMsg).findViewById(R.id.txtConfirmationMsg)).getText().toString());
		// Each booking gets its own reference from the dispatch.
		assertTrue(!second.refNumber.equals(b.ref));
	}

	@Test
	public void anOrderSentAsTheScreenTurnsIsConfirmedOnTheTurnedScreen() throws Exception {
		// The order is sent and the screen rotated before the answer arrives, so the reply must
		// reach the recreated activity. The dialog's base context being the controller's current
		// activity proves it was shown there.
		ActivityController<Act_FinalizeOrder> c = Robolectric.buildActivity(Act_FinalizeOrder.class).setup();
		c.get().findViewById(R.id.btnOrder).performClick();
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		waitFor("the confirmation", () -> dialogWith(R.id.txtConfirmationMsg) != null);
		assertSame(c.get(), ((ContextWrapper) dialogWith(R.id.txtConfirmationMsg).getContext()).getBaseContext());
		assertEquals(OrderState.ORDERED, OrderCollection.getRawListReference(context()).get(0).orderState);
	}

	@Test
	public void theNumberIsLockedAndAnOrderNeedsEightDigitsAndTimeAfterTheLastOne() throws Exception {
		open();
		screen.findViewById(R.id.edtPhoneNr).performClick();
		assertEquals("Telefonnummeret er låst, du må installere appen på nytt for å endre telefonnummer.", ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.edtPhoneNr)).setText("9123456");
		screen.findViewById(R.id.btnOrder).performClick();
		assertEquals("Du må fylle ut telefonnummer før du kan bestille", ShadowToast.getTextOfLatestToast());

		Order earlier = new Order(Act_MainMenu.currentOrder, OrderState.ORDERED);
		// A saved order four minutes ahead is too close to a new order for as soon as possible, so
		// the screen refuses before anything reaches the dispatch.
		earlier.tidspunktInMS = System.currentTimeMillis() + 4 * 60 * 1000;
		Act_MainMenu.mOrderCollection.add(earlier);
		((EditText) screen.findViewById(R.id.edtPhoneNr)).setText("91234567");
		screen.findViewById(R.id.btnOrder).performClick();
		assertEquals("Det er for kort tid mellom ordrene du har lagt inn.", ShadowToast.getTextOfLatestToast());
		assertTrue(StandInServer.dispatch.bookings.isEmpty());
	}

	@Test
	public void aRefusedBookingIsToldAbout() throws Exception {
		// An empty street makes the booking fail, and nothing is saved.
		Act_MainMenu.currentOrder.tilgate.gateadr = "";
		open();
		screen.findViewById(R.id.btnOrder).performClick();
		waitFor("the answer", () -> "Beklager! Det har oppstått en feil, vennligst prøv igjen senere.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(OrderCollection.getRawListReference(context()).isEmpty());
	}

	/**
	 * Opens the time dialog, sets the date and time from when, and confirms. The screen validates
	 * the choice when OK is pressed.
	 */
	private void pickTime(Calendar when) {
		screen.findViewById(R.id.btnPopTime).performClick();
		Dialog d = dialogWith(R.id.timePicker1);
		((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		TimePicker t = (TimePicker) d.findViewById(R.id.timePicker1);
		t.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
		t.setCurrentMinute(when.get(Calendar.MINUTE));
		d.findViewById(R.id.btnDialogOk).performClick();
	}

	@Test
	public void theTimeMustBeLaterThanNow() {
		open();
		Calendar future = Calendar.getInstance();
		future.add(Calendar.DAY_OF_MONTH, 1);
		future.set(Calendar.HOUR_OF_DAY, 10);
		future.set(Calendar.MINUTE, 30);
		pickTime(future);
		// The time shows as hours:minutes, then two spaces, then day.month.year.
		assertEquals(String.format("10:30  %1$td.%1$tm.%1$tY", future), text(R.id.txtTime));

		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -1);
		pickTime(past);
		assertEquals("Ugyldig dato/tid er valgt, kan ikke settes tilbake i tid.", ShadowToast.getTextOfLatestToast());
		assertEquals("Snarest", text(R.id.txtTime));
		// A past choice resets the order to as soon as possible and discards the earlier future
		// choice.
		assertNull("as soon as possible, not the earlier pick", Act_MainMenu.currentOrder.tidspunktInMS);
	}

	@Test
	public void taxiTypeAndExtraInformationFillTheirLines() {
		open();
		screen.findViewById(R.id.btnPopTaxiType).performClick();
		ListView types = (ListView) dialogWith(R.id.listView1).findViewById(R.id.listView1);
		// Position 2 is picked, and the line then shows that type's name.
		types.performItemClick(null, 2, 2);
		assertEquals("Rullestolbil", text(R.id.txtTaxiType));

		screen.findViewById(R.id.btnPopExtra).performClick();
		Dialog extra = dialogWith(R.id.chkRullestol);
		((CheckBox) extra.findViewById(R.id.chkRullestol)).setChecked(true);
		((EditText) extra.findViewById(R.id.edtExtraInfoTxt)).setText("Hund med");
		extra.findViewById(R.id.btnDialogOk).performClick();
		assertEquals("Din tilleggsinformasjon er registrert", text(R.id.txtExtraInfo));
		// The extra-info string puts the free text first, followed by each ticked option on its
		// own line.
		assertEquals("Hund med\nRullestol", Act_MainMenu.currentOrder.tilleggsinfo.getOrderString());
	}

	@Test
	public void theToAddressIsPickedFromTheConfigServersList() throws Exception {
		open();
		screen.findViewById(R.id.btnPopToAdr).performClick();
		Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ConnectionUtilities.class.getName(), fetch.getComponent().getClassName());
		// Robolectric's ResultReceiver answers on the sending thread, where Android posts to the
		// receiver's Handler (the main thread), so the service's work runs on the main thread here.
		ConnectionUtilities service = Robolectric.buildService(ConnectionUtilities.class, fetch).create().get();
		// onHandleIntent is protected, so it is called by reflection. This runs the fetch the
		// screen asked for and sends its result to the screen's receiver.
		Method work = ConnectionUtilities.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(service, fetch);
		waitFor("the to-address list", () -> dialogWith(R.id.dialog_lv_adrs) != null);

		Dialog d = dialogWith(R.id.dialog_lv_adrs);
		ListView list = (ListView) d.findViewById(R.id.dialog_lv_adrs);
		// The configuration supplies five to-addresses. Typing a filter narrows them to one, and
		// that entry's zone becomes the order's toZone.
		assertEquals(5, list.getAdapter().getCount());
		((EditText) d.findViewById(R.id.dialog_et_adrs)).setText("Kje");
		// Filtering is asynchronous, so the count is polled.
		waitFor("the filter", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		assertEquals("Kjevik lufthavn", text(R.id.txtToAdr));
		assertEquals("7", Act_MainMenu.currentOrder.toZone);
	}

	@Test
	public void cancelGoesBackToTheMainMenu() {
		open();
		screen.findViewById(R.id.btnCancelOrder).performClick();
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(Act_MainMenu.class.getName(), back.getComponent().getClassName());
		// Masking with CLEAR_TOP checks that this flag is set, whatever other flags are present.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
