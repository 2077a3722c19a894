/*
 * Drives the map ordering screen, reached through the main menu's order button, with TestGeocoder
 * shadowing Geocoder so each test decides what a point resolves to. A simulated GPS fix places the
 * pin overlay and the app looks the point up in the background. waitFor idles the main looper
 * until the balloon (the map's first child, when visible) appears. Tapping the balloon fills
 * Act_MainMenu.currentOrder and starts Act_FinalizeOrder. Dragging the pin shows the drag view and
 * hides the balloon, and dropping it repeats the lookup for the new point.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapView;

import no.cyvaren.apps.taxi.taxibase.map.Act_DoOrderByMap;
import no.cyvaren.apps.taxi.taxibase.map.DragDropOverlay;
import no.cyvaren.apps.taxi.taxibase.objs.Order;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = TestGeocoder.class)
public class OrderByMapTest extends StandInTest {
	private Act_DoOrderByMap map;
	private MapView mapView;

	@Before
	public void openTheMapFromTheMainMenu() {
		// fromLocation is static and shared by every test, so it is emptied before each one. The
		// no-address test relies on it staying empty.
		TestGeocoder.fromLocation.clear();
		returningUser();
		Act_MainMenu menu = Robolectric.buildActivity(Act_MainMenu.class).setup().get();
		menu.findViewById(R.id.btnOrder).performClick();
		map = Robolectric.buildActivity(Act_DoOrderByMap.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		mapView = (MapView) map.findViewById(R.id.mapview);
	}

	private void deviceAt(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// The fix is fed to the shadow LocationManager and the looper is idled, so location
		// listeners run before the helper returns. The fix is stamped with the current time.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	private DragDropOverlay<?> pin() {
		// Assumes the drag-and-drop pin is the map's first overlay.
		return (DragDropOverlay<?>) mapView.getOverlays().get(0);
	}

	private View balloon() {
		// Returns null when the map has no child or its first child is not visible, so callers can
		// wait on a non-null result.
		return mapView.getChildCount() > 0 && mapView.getChildAt(0).getVisibility() == View.VISIBLE ? mapView.getChildAt(0) : null;
	}

	@Test
	public void thePinAtTheDevicePositionFindsTheAddressAndItsBalloonOpensTheOrder() throws Exception {
		TestGeocoder.fromLocation.add(TestGeocoder.address("Markens gate 12B", "Kvadraturen", "Kristiansand", 58.1467, 7.996));
		deviceAt(58.1467, 7.996);
		// 58.1467 degrees is 58146700 in microdegrees. The delta of 1 allows for rounding in the
		// conversion.
		assertEquals(58146700, pin().getItem(0).getPoint().getLatitudeE6(), 1);
		waitFor("the balloon", () -> balloon() != null);
		// The geocoder's first line is shown with a space inserted before the house letter, and
		// its second line is shown as well.
		assertNotNull(viewWithText(balloon(), "Markens gate 12 B"));
		assertNotNull(viewWithText(balloon(), "Kvadraturen"));

		balloon().performClick();
		Intent finalize = shadowOf(map).getNextStartedActivity();
		assertEquals(Act_FinalizeOrder.class.getName(), finalize.getComponent().getClassName());
		Order o = Act_MainMenu.currentOrder;
		// The order holds the street string with the spaced house letter. The geocoder's second
		// address line fills both bydel and kommune, rather than the sub-admin area, and the zone
		// comes out as 1.
		assertEquals("Markens gate 12 B", o.komplettGateString());
		assertEquals("Kvadraturen", o.tilgate.bydel);
		assertEquals("Kvadraturen", o.tilgate.kommune);
		assertEquals("1", o.sone);
		assertEquals(58.1467, o.lat, 1e-6);
		Act_FinalizeOrder screen = Robolectric.buildActivity(Act_FinalizeOrder.class, finalize).setup().get();
		assertEquals("Markens gate 12 B", ((TextView) screen.findViewById(R.id.txtFromAdr)).getText().toString());
	}

	@Test
	public void aDroppedPinLooksUpItsNewPoint() throws Exception {
		TestGeocoder.fromLocation.add(TestGeocoder.address("Markens gate 12", "Kvadraturen", "Kristiansand", 58.1467, 7.996));
		deviceAt(58.1467, 7.996);
		waitFor("the first address", () -> balloon() != null);
		// The pin's screen position, taken before any touch event so the drag starts on the pin.
		Point p = mapView.getProjection().toPixels(pin().getItem(0).getPoint(), null);
		// The answer is swapped before the drop, so only a lookup made after the drop can return
		// the second address.
		TestGeocoder.fromLocation.set(0, TestGeocoder.address("Dronningens gate 5", "Kvadraturen", "Kristiansand", 58.146, 7.997));

		long t = SystemClock.uptimeMillis();
		// DOWN lands 5 px above the pin's point, and MOVE and UP end 60 px right and 55 px down
		// from it. The pin therefore lands at (x+60, y+60), which is the drop point plus that 5 px
		// offset, as asserted after UP.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, p.x + 60, p.y + 55, 0));
		// While dragging, the drag view is visible and the balloon is hidden. After UP the drag
		// view is GONE.
		assertEquals(View.VISIBLE, map.findViewById(R.id.drag).getVisibility());
		assertNull(balloon());
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x + 60, p.y + 55, 0));

		assertEquals(View.GONE, map.findViewById(R.id.drag).getVisibility());
		assertEquals(mapView.getProjection().fromPixels(p.x + 60, p.y + 60), pin().getItem(0).getPoint());
		waitFor("the new address", () -> balloon() != null && viewWithText(balloon(), "Dronningens gate 5") != null);
	}

	@Test
	public void aPointWithNoAddressOrdersNothing() throws Exception {
		// No address was added, so the lookup gets an empty list. The app only shows a toast, and
		// neither a balloon nor an activity follows.
		deviceAt(58.1467, 7.996);
		waitFor("the answer", () -> ShadowToast.getTextOfLatestToast().startsWith("Fant ikke"));
		assertNull(balloon());
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void theMenuOpensSearchAndFavouritesAndHomeGoesBack() throws Exception {
		selectMenuItem(map, "Søk i adresser");
		assertEquals(Act_DoOrderByAdrList.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// Opening search also finishes the map activity.
		assertTrue(map.isFinishing());
		selectMenuItem(map, "Favoritter");
		assertEquals(Act_DoOrderByFavourite.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		selectHome(map);
		Intent home = shadowOf(map).getNextStartedActivity();
		assertEquals(Act_MainMenu.class.getName(), home.getComponent().getClassName());
		// Home goes back to the main menu with CLEAR_TOP set. Masking the flags checks only that
		// bit.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
