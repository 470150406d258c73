/*
 * Stand-in for Google Analytics: hands out trackers that keep their hits locally.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String sTrackingId) {
		return new Tracker();
	}
}
