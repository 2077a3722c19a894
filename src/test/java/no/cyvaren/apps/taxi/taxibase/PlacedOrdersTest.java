/*
 * Exercises the placed-orders list. Setup books one taxi through the dispatch service so its
 * reference is known there. It then stores that order, a favourite, and a second order whose
 * reference was never booked. Act_OrdersList shows only the ORDERED entries, later pickup time
 * first, and reveals a row's map button once that car's position arrives. The tests also cover
 * removal by long press and the log's limit of 150 orders, where adding one more drops the oldest.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import no.cyvaren.apps.taxi.taxibase.filestorage.OrderCollection;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class PlacedOrdersTest extends StandInTest {
	private String tracked, unknown;
	private Order soon, later;

	@Before
	public void placeTwoOrders() throws Exception {
		returningUser();
		Robolectric.buildActivity(Act_MainMenu.class).setup();
		tracked = book(58.1467, 7.996);
		unknown = "123456";
		long now = System.currentTimeMillis();
		// Times 10 and 20 minutes ahead (600000 and 1200000 ms) give the list a known order, with
		// later in row 0 and soon in row 1.
		soon = stored("Markens gate", null, tracked, OrderState.ORDERED, now + 10 * 60 * 1000);
		stored("Lundsvei", "Hjem", "R9", OrderState.FAVOURITE, null);
		later = stored("Gimleveien", null, unknown, OrderState.ORDERED, now + 20 * 60 * 1000);
	}

	@Test
	public void theListShowsEachOrdersCarAndOpensTheOrder() throws Exception {
		Act_OrdersList screen = Robolectric.buildActivity(Act_OrdersList.class).setup().get();
		ListView list = screen.getListView();
		// The favourite is left out, so there are only two rows.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Gimleveien 3\t\t Ref: " + unknown, ((TextView) first.findViewById(R.id.txtLine1)).getText().toString());
		assertEquals(later.getHumanReadableDateTime(), ((TextView) first.findViewById(R.id.txtLine2)).getText().toString());
		assertEquals("Markens gate 3\t\t Ref: " + tracked, ((TextView) second.findViewById(R.id.txtLine1)).getText().toString());

		View mapButton = second.findViewById(R.id.btnOpenMapWithMarker);
		// The position is looked up in the background and arrives only for the booked reference.
		// The other row keeps its button GONE.
		waitFor("the car's position", () -> mapButton.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, first.findViewById(R.id.btnOpenMapWithMarker).getVisibility());
		mapButton.performClick();
		Intent track = shadowOf(screen).getNextStartedActivity();
		assertEquals(Act_OrdersList.DISPLAY_ONE_TAXI, track.getAction());
		assertEquals(tracked, track.getStringExtra(Act_OrdersList.TAXI_REF_NUMBER));

		// Opening an ordered entry shows the ordered command row in place of the normal one.
		list.performItemClick(second, 1, 1);
		Intent open = shadowOf(screen).getNextStartedActivity();
		Act_FinalizeOrder order = Robolectric.buildActivity(Act_FinalizeOrder.class, open).setup().get();
		assertEquals(View.VISIBLE, order.findViewById(R.id.orderedCommandRow).getVisibility());
		assertEquals(View.GONE, order.findViewById(R.id.commandrow).getVisibility());
		assertEquals("Markens gate 3", ((TextView) order.findViewById(R.id.txtFromAdr)).getText().toString());
	}

	@Test
	public void aLongPressRemovesTheReference() {
		Act_OrdersList screen = Robolectric.buildActivity(Act_OrdersList.class).setup().get();
		ListView list = screen.getListView();
		// Row 0 is the later order. The chosen entry removes only the local reference, so two of
		// the three stored orders remain.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		ShadowLooper.idleMainLooper();
		viewWithText(screen.getWindow().getDecorView(), "Fjern referanse (NB!Avbestiller ikke).").performClick();

		assertEquals(1, list.getAdapter().getCount());
		assertFalse(OrderCollection.getRawListReference(context()).contains(later));
		assertEquals(2, OrderCollection.getRawListReference(context()).size());
	}

	@Test
	public void aFullLogDropsItsOldestOrder() throws Exception {
		// Fills the log with favourites up to 150 entries, counting from the three stored in
		// setup.
		for (int i = OrderCollection.getRawListReference(context()).size(); i < 150; i++) {
			stored("Gate " + i, null, "F" + i, OrderState.FAVOURITE, null);
		}
		// Adding one more keeps the size at 150 by pushing out the first stored order (soon), and
		// the newest sits last at index 149.
		Order newest = stored("Vågsbygdveien", null, "N1", OrderState.ORDERED, null);
		assertEquals(150, OrderCollection.getRawListReference(context()).size());
		assertFalse(OrderCollection.getRawListReference(context()).contains(soon));
		assertEquals(newest, OrderCollection.getRawListReference(context()).get(149));
	}
}
