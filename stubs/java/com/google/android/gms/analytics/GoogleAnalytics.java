// Plain stand-in for the Google Play services analytics entry point (not the real library): it
// hands out trackers that only write their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** The tracker configuration resource is not read: there is no tracking service to send to. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
