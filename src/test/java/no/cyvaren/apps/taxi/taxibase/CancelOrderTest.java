/*
 * Cancels orders from the finalize screen. cancel puts a copy of a stored order, marked ORDERED,
 * into Act_MainMenu.currentOrder, opens the screen and presses the dismiss button. A reference the
 * dispatch knows is cancelled there and removed from the saved list. An unknown reference leaves
 * both in place and shows a dialog whose button places a call to the central.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import no.cyvaren.apps.taxi.taxibase.filestorage.OrderCollection;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

public class CancelOrderTest extends StandInTest {

	@Before
	public void startTheApp() {
		returningUser();
		Robolectric.buildActivity(Act_MainMenu.class).setup();
	}

	/** Opens a placed order as the orders list does and presses cancel. */
	private Act_FinalizeOrder cancel(Order placed) {
		// The screen works on currentOrder, so currentOrder must be set before the activity is
		// built.
		Act_MainMenu.currentOrder = new Order(placed, OrderState.ORDERED);
		Act_FinalizeOrder screen = Robolectric.buildActivity(Act_FinalizeOrder.class).setup().get();
		screen.findViewById(R.id.btnDismissOrder).performClick();
		return screen;
	}

	@Test
	public void aConfirmedCancelForgetsTheOrder() throws Exception {
		// book and stored come from StandInTest. The reference from book exists in the dispatch;
		// the fixed reference in the other test does not.
		String ref = book(58.1467, 7.996);
		Order placed = stored("Markens gate", null, ref, OrderState.ORDERED, System.currentTimeMillis());
		cancel(placed);
		// The answer comes from a background request, so the test polls until the alert shows the
		// cancellation message.
		waitFor("the answer", () -> ("Tur med referansenr: " + ref + " er kansellert.").equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(OrderCollection.getRawListReference(context()).contains(placed));
		assertTrue(StandInServer.dispatch.bookings.isEmpty());
	}

	@Test
	public void aRefusedCancelAsksTheUserToCall() throws Exception {
		Order placed = stored("Markens gate", null, "123456", OrderState.ORDERED, System.currentTimeMillis());
		Act_FinalizeOrder screen = cancel(placed);
		waitFor("the answer", () -> dialogWith(R.id.txtDismissOrderMsg) != null);
		Dialog d = dialogWith(R.id.txtDismissOrderMsg);

		assertEquals("For å avbestille må du ringe 38000000 og oppgi\nreferansenummer 123456",
				((TextView) d.findViewById(R.id.txtDismissOrderMsg)).getText().toString());
		assertTrue(OrderCollection.getRawListReference(context()).contains(placed));
		d.findViewById(R.id.btnDialogCall).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:38000000", call.getDataString());
	}
}
