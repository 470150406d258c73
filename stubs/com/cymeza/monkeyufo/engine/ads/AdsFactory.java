/*
 * Stand-in for the ad network factory: hands out a placeholder AdsHelper that
 * shows a plain "Ad" banner instead of real ads. Never returns null.
 */
package com.cymeza.monkeyufo.engine.ads;

import android.app.Activity;

public class AdsFactory {
	public static AdsHelper getAdsHelper(Activity activity, int nContainerId) {
		return new AdsHelper(activity, nContainerId);
	}
}
