/*
 * Drives the taxi-tracking map through Robolectric. One booked order's car is polled and drawn as
 * a moving marker, and tapping it shows the car and the reference. Pausing the screen must end the
 * polling. The orders list's show-all entry opens the map for every trackable order, or only
 * raises a toast when there is none. Before each test, every location provider reports the same
 * last-known fix.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.lang.reflect.Field;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.asyncworkers.GetTaxiLocation;
import no.cyvaren.apps.taxi.taxibase.map.Act_ShowTaxiInMap;
import no.cyvaren.apps.taxi.taxibase.map.MovingMarkerOverlay;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TrackTaxiTest extends StandInTest {

	@Before
	public void startAtThePickup() {
		returningUser();
		Act_MainMenu menu = Robolectric.buildActivity(Act_MainMenu.class).setup().get();
		LocationManager lm = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
		// All three providers get the same point, 58.1467, 7.996, so whichever one the app reads,
		// the phone stands where the first test books its pickup.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(58.1467);
			l.setLongitude(7.996);
			shadowOf(lm).setLastKnownLocation(provider, l);
		}
	}

	private static MovingMarkerOverlay taxis(Act_ShowTaxiInMap map) {
		// Relies on the car markers being the second overlay added to the map view; another
		// overlay order makes this cast fail.
		return (MovingMarkerOverlay) ((MapView) map.findViewById(R.id.mapview)).getOverlays().get(1);
	}

	@Test
	public void oneOrdersCarIsPolledAndItsMarkerTellsItsStatus() throws Exception {
		String ref = book(58.1467, 7.996);
		Intent i = new Intent(Act_OrdersList.DISPLAY_ONE_TAXI).putExtra(Act_OrdersList.TAXI_REF_NUMBER, ref);
		ActivityController<Act_ShowTaxiInMap> c = Robolectric.buildActivity(Act_ShowTaxiInMap.class, i).setup();
		Act_ShowTaxiInMap map = c.get();
		MovingMarkerOverlay taxis = taxis(map);
		waitFor("the car", () -> taxis.size() == 1);
		GeoPoint first = taxis.getItem(0).getPoint();
		// Waits for a second poll that changes the marker's point. The assert then needs its
		// latitude to have fallen, so the polled car approaches this pickup from the north.
		waitFor("the car to move", () -> !taxis.getItem(0).getPoint().equals(first));
		GeoPoint second = taxis.getItem(0).getPoint();
		assertTrue("closer to the pickup", second.getLatitudeE6() < first.getLatitudeE6());

		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		Point p = mapView.getProjection().toPixels(second, null);
		long t = SystemClock.uptimeMillis();
		// A down and an up at one spot stay within touch slop, so the map treats them as a tap. A
		// point 5 pixels above the car's point lands inside a marker whose bounds sit above its
		// point, as boundCenterBottom places them.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		// The expected car number is 100 plus the reference modulo 50: reference 1234 gives 1234 %
		// 50 = 34, so the car is K-134.
		String car = String.valueOf(100 + Integer.parseInt(ref) % 50);
		assertEquals("Bil K-" + car + " er på vei (Ref: " + ref + ")", ((TextView) map.findViewById(R.id.txtTaxiStatus)).getText().toString());

		c.pause();
		assertTrue(map.isFinishing());
		// Reads the activity's private runningUpdaters list by reflection, so renaming that field
		// breaks this test; its first updater must reach FINISHED after the pause.
		Field f = Act_ShowTaxiInMap.class.getDeclaredField("runningUpdaters");
		f.setAccessible(true);
		GetTaxiLocation poller = ((List<GetTaxiLocation>) f.get(map)).get(0);
		waitFor("the polling to stop", () -> poller.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void showAllShowsEveryTrackableOrder() throws Exception {
		long now = System.currentTimeMillis();
		// Times are now, ten minutes ahead (600 000 ms) and two hours ahead (7 200 000 ms); since
		// only two markers are expected, one of the three orders must count as not trackable.
		stored("Markens gate", null, book(58.1467, 7.996), OrderState.ORDERED, now);
		stored("Lundsvei", null, book(58.153, 8.025), OrderState.ORDERED, now + 10 * 60 * 1000);
		stored("Gimleveien", null, book(58.153, 8.026), OrderState.ORDERED, now + 2 * 60 * 60 * 1000);
		Act_OrdersList list = Robolectric.buildActivity(Act_OrdersList.class).setup().get();
		selectMenuItem(list, "Vis aktive ordre på kart");
		// Robolectric records the started intent without launching it, so the test starts the map
		// with that intent itself.
		Intent all = shadowOf(list).getNextStartedActivity();
		assertEquals(Act_OrdersList.DISPLAY_ALL_TAXIS, all.getAction());

		Act_ShowTaxiInMap map = Robolectric.buildActivity(Act_ShowTaxiInMap.class, all).setup().get();
		waitFor("both cars", () -> taxis(map).size() == 2);
	}

	@Test
	public void showAllWithNothingToTrackSaysSo() throws Exception {
		Act_OrdersList list = Robolectric.buildActivity(Act_OrdersList.class).setup().get();
		selectMenuItem(list, "Vis aktive ordre på kart");
		Robolectric.buildActivity(Act_ShowTaxiInMap.class, shadowOf(list).getNextStartedActivity()).setup();
		assertEquals("Ingen aktive ordre å vise i kart", ShadowToast.getTextOfLatestToast());
	}
}
