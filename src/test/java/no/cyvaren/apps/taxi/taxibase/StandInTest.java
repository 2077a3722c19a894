/*
 * Shared base for the tests run by standin.StandInTestRunner. Before every test it starts
 * StandInServer, empties the static order log and resets two static main-menu settings, so nothing
 * carries over between tests. The helpers seed preferences as a returning user, store orders
 * through Act_MainMenu.mOrderCollection, and book through the app's own SOAP helpers. Others call
 * the options-menu callbacks by reflection and search the view tree or the shown dialogs. waitFor
 * is how tests meet background work: it keeps idling the main looper so posted results are
 * delivered while it polls a condition.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.cyvaren.apps.taxi.taxibase.database.StreetsDbHelper;
import no.cyvaren.apps.taxi.taxibase.filestorage.OrderCollection;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_SoapHelpers;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_XmlParsers;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Base of the tests that drive the app against the stand-in servers.
 */
@RunWith(standin.StandInTestRunner.class)
public abstract class StandInTest {

	@Before
	public void startStandIns() throws Exception {
		StandInServer.start();
		OrderCollection.getRawListReference(context()).clear();
		// StartupConfigTest checks that the server's values land in these statics, so each test
		// begins from -1 and an empty message.
		Act_MainMenu.CONFIG_ORDER_DELAY = -1;
		Act_MainMenu.CONFIG_ORDER_MSGTODRIVER = "";
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20000 ms, polling every 20 ms. Each round idles the looper before
		// checking, so a condition met by a posted task is seen in that same round.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** The newest showing dialog that holds the view. */
	static Dialog dialogWith(int viewId) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searched newest first, skipping dialogs that were shown once but are dismissed now.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** A returning user: the phone number locked, the first launch done. */
	static void returningUser() {
		// commit writes the values synchronously, before the activity is built and reads them.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("FIRSTLAUNCH", false)
				.putBoolean("FIRSTLAUNCH_WITH_ONETIME", false).putString("PHONENR", "91234567").commit();
	}

	/** Picks the action bar menu item with this title, as a tap on it does. */
	static void selectMenuItem(Activity a, String title) throws Exception {
		// A fresh MenuBuilder is filled by the activity's own onCreateOptionsMenu, and the item
		// whose title matches is passed to onOptionsItemSelected. getMethod finds only public
		// methods, so both callbacks must be public on the activity's class or an inherited one.
		Menu menu = new MenuBuilder(a);
		a.getClass().getMethod("onCreateOptionsMenu", Menu.class).invoke(a, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				a.getClass().getMethod("onOptionsItemSelected", MenuItem.class).invoke(a, menu.getItem(i));
				return;
			}
		}
		fail("no menu item " + title);
	}

	/** Keeps an order for "street 3" in the order log, as the finalize screen does. */
	static Order stored(String street, String favName, String ref, OrderState state, Long time) throws InterruptedException {
		// Fields are set on a draft, and the copy constructor with the state makes the stored
		// order. House number 3 and zone 1 are the same for every order, which is why screens show
		// the street followed by 3.
		Order o = new Order("0");
		o.tilgate.gateadr = street;
		o.tilgate.bydel = "Kvadraturen";
		o.husnr = "3";
		o.sone = "1";
		o.favName = favName;
		o.refNumber = ref;
		o.tidspunktInMS = time;
		Order kept = new Order(o, state);
		Act_MainMenu.mOrderCollection.add(kept);
		// the log tells orders apart by their creation time
		Thread.sleep(2);
		return kept;
	}

	/** Books a taxi from the dispatch stand-in through the app's own request; its reference. */
	static String book(double lat, double lng) {
		// The arguments follow doPreValidatedBooking's order, with longitude passed before
		// latitude and both turned into strings. The parsed reference is returned as is.
		return TDS_XmlParsers.parsePreValidatedBooking(TDS_SoapHelpers.doPreValidatedBooking("Markens gate", "", "3", "",
				"Kvadraturen", "Kristiansand", "" + lng, "" + lat, "1", "", "0", "91234567", "", "", "2026-12-15T12:00:00", "91234567"));
	}

	/** The shown view with this text under v, or null. */
	static View viewWithText(View v, String text) {
		// A match must be shown and have exactly this text. The search is depth-first in child
		// order, so the first match found wins.
		if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Picks the home (up) button of the action bar. */
	static void selectHome(Activity a) throws Exception {
		// Only the id android.R.id.home is set on the item, and its title is empty.
		a.getClass().getMethod("onOptionsItemSelected", MenuItem.class).invoke(a,
				new ActionMenuItem(a, 0, android.R.id.home, 0, 0, ""));
	}

	/** "street|municipality" of each row in the local streets table. */
	static List<String> storedStreets() {
		List<String> rows = new ArrayList<String>();
		StreetsDbHelper helper = new StreetsDbHelper(context());
		// Reads the table directly through the app's helper, then closes the cursor and the
		// helper.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT streetname, municipality FROM streets", null);
		while (c.moveToNext()) {
			rows.add(c.getString(0) + "|" + c.getString(1));
		}
		c.close();
		helper.close();
		return rows;
	}
}
