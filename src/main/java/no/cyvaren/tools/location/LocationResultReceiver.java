/*
 * Receives the broadcast sent by LocationLookupService and hands its location to the IUseLocation
 * given at construction. The location is null when the lookup failed or timed out. The receiver
 * must be registered for LOCATION_RESULT_ACTION to get the broadcast.
 */
package no.cyvaren.tools.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;

public class LocationResultReceiver extends BroadcastReceiver {

	public static final String EXTRA_LOCATION = "location_result";
	public static final String LOCATION_RESULT_ACTION = "no.cyvaren.tools.network.LocationLookupService.Result";

	private final IUseLocation mCaller;

	public LocationResultReceiver(final IUseLocation caller) {		
		this.mCaller = caller;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final Bundle b = intent.getExtras();
		final Parcelable p = b.getParcelable(EXTRA_LOCATION);
		Location l = (p != null) ? (Location) p : null;
		mCaller.useLocation(l);
	}
}
