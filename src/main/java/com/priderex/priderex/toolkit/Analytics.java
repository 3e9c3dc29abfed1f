package com.priderex.priderex.toolkit;

import android.util.Log;

/**
 * Records the app's events. No analytics service is linked in, so each event goes to the log
 * under the tag "Analytics" and is sent nowhere.
 */
public class Analytics {
	public static final String TAG = "Analytics";
	private static Analytics instance = null;

	public static synchronized Analytics getInstance() {
		if (instance == null)
			instance = new Analytics();
		return instance;
	}

	public static void track(String action) {
		Log.i(TAG, action);
	}

	public static void track(String action, String label) {
		Log.i(TAG, action + ": " + label);
	}
}
