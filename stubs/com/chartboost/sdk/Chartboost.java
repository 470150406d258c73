/*
 * Stand-in for the Chartboost ad SDK (static lifecycle API). It shows nothing and
 * never consumes the back button.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
	public static void startWithAppId(Activity activity, String sAppId, String sAppSignature) {}
	public static void onCreate(Activity activity) {}
	public static void onStart(Activity activity) {}
	public static void onResume(Activity activity) {}
	public static void onPause(Activity activity) {}
	public static void onStop(Activity activity) {}
	public static void onDestroy(Activity activity) {}

	public static boolean onBackPressed() {
		return false;
	}
}
