/*
 * Checks LocationLookupService only through what it broadcasts: a LocationResultReceiver
 * registered for LOCATION_RESULT_ACTION appends each result, null included, to received. Each
 * lookup starts the service with an allowed time and then runs the main looper, so any result sent
 * at once has arrived when it returns. The tests cover a recent cached fix within 200 m being sent
 * at once, otherwise the first GPS update, null on timeout or with no enabled provider, a second
 * start replacing a pending lookup, and the service stopping itself.
 */
package no.cyvaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import no.cyvaren.tools.location.LocationLookupService;
import no.cyvaren.tools.location.LocationResultReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationLookupServiceTest {
	/**
	 * Shared by every lookup in a test, so a second lookup's result lands at index 1.
	 */
	private final List<Location> received = new ArrayList<Location>();
	private Context context;
	private ShadowLocationManager locations;

	@Before
	public void listenForTheResult() {
		context = RuntimeEnvironment.getApplication();
		context.registerReceiver(new LocationResultReceiver(received::add), new IntentFilter(LocationResultReceiver.LOCATION_RESULT_ACTION));
		locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// GPS and network start enabled in each test; the last test turns them off itself.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private ServiceController<LocationLookupService> lookup(long allowedMs) {
		Intent i = new Intent(context, LocationLookupService.class).putExtra(LocationLookupService.EXTRA_ALLOWED_TIME_FOR_LOOKUP_IN_MS, allowedMs);
		// Each call builds a new service instance, started with id 1.
		ServiceController<LocationLookupService> c = Robolectric.buildService(LocationLookupService.class, i).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		return c;
	}

	private static Location fix(String provider, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(58.1467);
		l.setLongitude(7.996);
		l.setAccuracy(accuracy);
		// Stamped with the current time, so the fix counts as recent unless a test moves its time
		// back.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void aRecentCachedFixWithin200MetresIsSentAtOnce() {
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 900));
		lookup(60000);
		assertTrue("a fix over 200 m waits for the provider", received.isEmpty());

		Location cached = fix(LocationManager.NETWORK_PROVIDER, 150);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, cached);
		ServiceController<LocationLookupService> c = lookup(60000);

		assertEquals(1, received.size());
		assertEquals(150, received.get(0).getAccuracy(), 0);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertEquals("not started again, with no intent, when its process dies", Service.START_NOT_STICKY,
				c.get().onStartCommand(new Intent(), 0, 2));
	}

	@Test
	public void aSecondStartReplacesTheLookupStillPending() {
		ServiceController<LocationLookupService> c = lookup(1000);
		c.withIntent(new Intent(context, LocationLookupService.class).putExtra(LocationLookupService.EXTRA_ALLOWED_TIME_FOR_LOOKUP_IN_MS, 60000L))
				.startCommand(0, 2);
		// The first start allowed 1000 ms, and idling for 1100 ms passes that deadline. An empty
		// list therefore shows that the second start cancelled the first one's timer.
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue("the first lookup's timer is stopped", received.isEmpty());

		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 30));
		ShadowLooper.idleMainLooper();
		assertEquals(1, received.size());
		assertEquals(LocationManager.GPS_PROVIDER, received.get(0).getProvider());
	}

	@Test
	public void otherwiseTheFirstUpdateOfTheEnabledGpsIsSent() {
		Location accurateButOld = fix(LocationManager.NETWORK_PROVIDER, 150);
		accurateButOld.setTime(System.currentTimeMillis() - java.util.concurrent.TimeUnit.HOURS.toMillis(1));
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, accurateButOld);
		ServiceController<LocationLookupService> c = lookup(60000);
		assertTrue("an hour-old fix is not sent at once", received.isEmpty());

		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 20));
		ShadowLooper.idleMainLooper();
		// A network fix with better accuracy (20 m) is ignored while GPS is enabled; the next GPS
		// fix, at 30 m, is the one sent.
		assertTrue("only the preferred provider counts", received.isEmpty());
		Location gps = fix(LocationManager.GPS_PROVIDER, 30);
		locations.simulateLocation(gps);
		ShadowLooper.idleMainLooper();

		assertEquals(1, received.size());
		assertEquals(LocationManager.GPS_PROVIDER, received.get(0).getProvider());
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
	}

	@Test
	public void noEnabledProviderOrNoFixInTimeSendsNull() {
		lookup(1000);
		// With no cached fix and a 1000 ms allowance, the service broadcasts null once 1100 ms of
		// looper time have passed.
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(1, received.size());
		assertNull(received.get(0));

		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		// With every provider off, null arrives during the start itself, with no delayed looper
		// time, at index 1 after the earlier timeout's null.
		ServiceController<LocationLookupService> c = lookup(60000);
		assertEquals(2, received.size());
		assertSame(null, received.get(1));
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
	}
}
