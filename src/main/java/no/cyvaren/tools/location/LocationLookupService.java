package no.cyvaren.tools.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Started service that delivers exactly one location by broadcast, then stops itself. The result
 * is a cached fix, the first update from a provider, or null on failure or timeout. It is not
 * started again, with no intent, after its process is killed.
 */
public class LocationLookupService extends Service {

	private static final long ACCEPTED_LOCATION_ACCURACY = 200; // 200m
	private static final long ACCEPTED_LOCATION_AGE = TimeUnit.MINUTES.toMillis(5);

	public static final String EXTRA_USE_LAST_KNOWN_POS = "uselastknownpos";
	public static final String EXTRA_ALLOWED_TIME_FOR_LOOKUP_IN_MS = "allowedtimeforlookupinms";
	public static final String EXTRA_PREFER_GPS_IF_AVAILABLE = "prefergpsifavailable";

	private long mAllowedTimeForLookup;
	private boolean mUseLastKnownPos;
	private boolean mPreferGpsLocation;

	private CountDownTimer tickTock;
	private LocationManager locMan;
	private LocationListener locationListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Geting extras
		mAllowedTimeForLookup = intent.getLongExtra(EXTRA_ALLOWED_TIME_FOR_LOOKUP_IN_MS, TimeUnit.MINUTES.toMillis(1));
		// By default the last-known fix is allowed and GPS is preferred. The lookup time defaults
		// to one minute.
		mUseLastKnownPos = intent.getBooleanExtra(EXTRA_USE_LAST_KNOWN_POS, true);
		mPreferGpsLocation = intent.getBooleanExtra(EXTRA_PREFER_GPS_IF_AVAILABLE, true);

		// Setting criteria for localization
		final Criteria criteria = new Criteria();
		locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Coarse accuracy only matters for getBestProvider, when GPS is not chosen.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		String preferredProvider;
		// Getting last-known posisiontions
		final List<String> providerList = locMan.getProviders(true);
		Location lastFix = null;

		// With no enabled provider, null is published right away.
		if (providerList.size() == 0) {
			publishResultAndStopService(null);
			return START_NOT_STICKY;
		} else if (mUseLastKnownPos == true) {
			final List<Location> positions = new ArrayList<Location>(providerList.size());
			for (final String provider : providerList) {
				final Location tmpLocation = locMan.getLastKnownLocation(provider);
				if (tmpLocation != null) {

					positions.add(tmpLocation);
				}
			}
			// With several cached fixes, isBetterLocation picks one. The first is compared with
			// itself and kept, since equal time and accuracy returns false.
			if (positions.size() == 1) {
				lastFix = positions.get(0);
			} else if (positions.size() > 1) {
				Location tmpLoc = positions.get(0);
				for (final Location loc : positions) {
					if (isBetterLocation(loc, tmpLoc) == true) {
						tmpLoc = loc;
					}
				}

				lastFix = tmpLoc;
			}
		}

		if (mUseLastKnownPos == true && lastFix != null) {
			boolean isStillOkAsLastFix = false;
			// A cached fix is published at once only when it is both recent and accurate
			final long timeAge = System.currentTimeMillis() - lastFix.getTime();
			isStillOkAsLastFix = timeAge <= ACCEPTED_LOCATION_AGE ? true : false;
			// It must also be within 200 m. For example, a 150 m fix an hour old is not used,
			// nor is a 250 m fix one second old.
			if (lastFix.getAccuracy() > ACCEPTED_LOCATION_ACCURACY) {
				isStillOkAsLastFix = false;
			}
			if(isStillOkAsLastFix == true) {
				publishResultAndStopService(lastFix);
				return START_NOT_STICKY;
			}
		}
		// Find best provider
		if(mPreferGpsLocation == true && locMan.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
			preferredProvider = LocationManager.GPS_PROVIDER;
		} else {
			preferredProvider = locMan.getBestProvider(criteria, true);
		}

		// getBestProvider can return null when nothing matches, which ends the lookup with null.
		if (TextUtils.isEmpty(preferredProvider) == true) {
			publishResultAndStopService(null);
			return START_NOT_STICKY;
		}

		// A lookup still pending from an earlier start gives way to this one.
		if (locationListener != null) {
			locMan.removeUpdates(locationListener);
		}
		if (tickTock != null) {
			tickTock.cancel();
		}
		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// The first update ends the lookup, and its accuracy is not checked.
				publishResultAndStopService(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

				// A provider going out of service ends the lookup with null rather than waiting
				// for the timer.
				if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
					publishResultAndStopService(null);
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		// With minTime and minDistance at 0, every update the provider gives is delivered.
		// Callbacks arrive through the main thread's Looper.
		locMan.requestLocationUpdates(preferredProvider, 0, 0, locationListener);

		// Values of 10 ms or less start no timer, so the lookup waits until an update or status
		// change ends it.
		if (mAllowedTimeForLookup > 10) {
			tickTock = new CountDownTimer(mAllowedTimeForLookup, TimeUnit.SECONDS.toMillis(10)) {

				@Override
				public void onTick(long millisUntilFinished) {
					// Not needed

				}

				@Override
				public void onFinish() {
					// Timed out
					publishResultAndStopService(null);
				}
			};
			tickTock.start();
		}
		return START_NOT_STICKY;
	}

	private void publishResultAndStopService(final Location location) {

		// Cancelling first keeps onFinish from publishing a second result after this one.
		if (tickTock != null) {
			tickTock.cancel();
		}

		final Intent i = new Intent();
		i.setAction(LocationResultReceiver.LOCATION_RESULT_ACTION);
		// setPackage limits the broadcast to receivers in this app.
		i.setPackage(getPackageName());
		// A null location is still put as an extra, so receivers find the key with a null value.
		i.putExtra(LocationResultReceiver.EXTRA_LOCATION, location);
		sendBroadcast(i);

		// Stopping location-updates
		if (locationListener != null) {
			locMan.removeUpdates(locationListener);
		}

		stopForeground(false);

		stopSelf();
	}

	/**
	 * Judges by time first, then accuracy. A fix over 5 minutes newer always wins. Within 5
	 * minutes, a smaller accuracy radius wins, and a newer fix up to 200 m less accurate wins only
	 * from the same provider.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {

		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}
		// Check whether the new location fix is newer or older
		final long timeDelta = location.getTime() - currentBestLocation.getTime();
		final boolean isSignificantlyNewer = timeDelta > ACCEPTED_LOCATION_AGE;
		final boolean isSignificantlyOlder = timeDelta < -ACCEPTED_LOCATION_AGE;

		final boolean isNewer = timeDelta > 0;

		// If it's been more than five minutes since the current location,
		// use the new location
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than five minutes older, it must be worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(final String provider1, final String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
