// Plain stand-in for the Google Play services analytics tracker (not the real library): each hit
// is written to the log with android.util.Log, together with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private static final String TAG = "Tracker";
	private String screenName;

	Tracker() {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, "hit " + hit + " screen " + screenName);
	}
}
