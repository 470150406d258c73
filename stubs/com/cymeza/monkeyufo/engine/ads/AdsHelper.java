/*
 * Stand-in for the banner/interstitial ad helper. The banner is one plain TextView
 * "Ad" inside the container view (tagged, so repeated helpers reuse it); the
 * interstitial is only a short "Ad" toast, shown when App.bShowAds is set.
 */
package com.cymeza.monkeyufo.engine.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeza.monkeyufo.App;

public class AdsHelper {
	static final String BANNER_TAG = "placeholder_ad_banner";

	private final Activity activity;
	private final int nContainerId;

	AdsHelper(Activity activity, int nContainerId) {
		this.activity = activity;
		this.nContainerId = nContainerId;
	}

	public void showAd() {
		ViewGroup container = (ViewGroup) activity.findViewById(nContainerId);
		View banner = container.findViewWithTag(BANNER_TAG);
		if (banner == null) {
			TextView txt = new TextView(activity);
			txt.setTag(BANNER_TAG);
			txt.setText("Ad");
			txt.setTextColor(Color.WHITE);
			txt.setBackgroundColor(Color.DKGRAY);
			txt.setGravity(Gravity.CENTER);
			txt.setPadding(8, 8, 8, 8);
			container.addView(txt);
			banner = txt;
		}
		banner.setVisibility(View.VISIBLE);
	}

	public void hideAd() {
		View container = activity.findViewById(nContainerId);
		if (container == null) return;
		View banner = container.findViewWithTag(BANNER_TAG);
		if (banner != null) banner.setVisibility(View.GONE);
	}

	public void showInterstitial() {
		if (App.bShowAds) Toast.makeText(activity, "Ad", Toast.LENGTH_SHORT).show();
	}

	public void preloadNextInterstitial() {}
}
