/*
 * Checks the favourites screen. Setup makes the user a returning one and sets up the main menu. It
 * then stores two favourites and one plain order, builds Act_DoOrderByFavourite and reads its
 * ListView through the adapter. One test taps the first row and follows the started intent into
 * Act_FinalizeOrder. The other long-presses a row, picks the removal entry from the menu that
 * appears, and checks both the shown list and the stored order log.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.filestorage.OrderCollection;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class OrderByFavouriteTest extends StandInTest {
	private Act_DoOrderByFavourite favourites;
	private ListView list;

	@Before
	public void storeFavouritesAndOpenTheList() throws Exception {
		returningUser();
		Robolectric.buildActivity(Act_MainMenu.class).setup();
		stored("Markens gate", "Jobb", "R1", OrderState.FAVOURITE, null);
		stored("Lundsvei", "Hjem", "R2", OrderState.FAVOURITE, null);
		// The ORDERED entry has no favourite name and must not show up, so the list is checked to
		// hold only FAVOURITE entries.
		stored("Gimleveien", null, "R3", OrderState.ORDERED, null);
		favourites = Robolectric.buildActivity(Act_DoOrderByFavourite.class).setup().get();
		list = favourites.getListView();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is rendered afresh from the adapter and read as a plain TextView, so the
			// names come back in the adapter's order.
			names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return names;
	}

	@Test
	public void favouritesAreListedByNameAndATapOrdersOneAgain() {
		// Expected in name order, Hjem before Jobb, although Jobb was stored first.
		assertEquals(List.of("Hjem", "Jobb"), names());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		Intent next = shadowOf(favourites).getNextStartedActivity();
		assertEquals(Act_FinalizeOrder.class.getName(), next.getComponent().getClassName());
		// The chosen favourite becomes Act_MainMenu.currentOrder with its state still FAVOURITE.
		// The finalize screen then shows the street with house number 3 and hides the favourite
		// button.
		assertEquals(OrderState.FAVOURITE, Act_MainMenu.currentOrder.orderState);
		Act_FinalizeOrder screen = Robolectric.buildActivity(Act_FinalizeOrder.class, next).setup().get();
		assertEquals("Lundsvei 3", ((TextView) screen.findViewById(R.id.txtFromAdr)).getText().toString());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnFavButton).getVisibility());
	}

	@Test
	public void aLongPressRemovesAFavourite() {
		// The listener is called directly for row 1 (Jobb). The main looper must idle so the
		// resulting menu is shown before its entry can be found by text.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
		ShadowLooper.idleMainLooper();
		viewWithText(favourites.getWindow().getDecorView(), "Fjern favoritt").performClick();

		assertEquals(List.of("Hjem"), names());
		for (Order o : OrderCollection.getRawListReference(context())) {
			assertFalse("Jobb".equals(o.favName));
		}
		// Removing one of three stored orders leaves two, so only the favourite was dropped and
		// the ORDERED entry stayed.
		assertEquals(2, OrderCollection.getRawListReference(context()).size());
	}
}
