/*
 * Stand-in for the analytics service's client library (not served by any registry): logs what it is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Nothing reaches the analytics service here, unlike the library.
 */
public class Tracker {
	static final String TAG = "AnalyticsStandIn";

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		Log.i(TAG, "timing " + category + " / " + name + " / " + label + ": " + intervalInMilliseconds + " ms");
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
	}
}
