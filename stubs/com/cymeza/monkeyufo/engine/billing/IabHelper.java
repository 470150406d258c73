/*
 * Stand-in for the in-app billing helper. It always answers unpaid: setup succeeds,
 * the inventory owns nothing, and every purchase flow ends in failure.
 * Callbacks run on the UI thread. Only test code may add owned purchases, through
 * IabHelper.ownedInventory.addPurchase(new Purchase(sku, payload)).
 */
package com.cymeza.monkeyufo.engine.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	/** What queryInventoryAsync answers with. Empty here; tests may add to it or replace it. */
	public static Inventory ownedInventory = new Inventory();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String sBase64PublicKey) {}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		runOnUiThread(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = ownedInventory;
		runOnUiThread(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sSku, int nRequestCode, final OnIabPurchaseFinishedListener listener, String sExtraData) {
		runOnUiThread(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "Purchases are not available in this version (item: " + sSku + ")."), null);
			}
		});
	}

	public boolean handleActivityResult(int nRequestCode, int nResultCode, Intent data) {
		return false;
	}

	public void dispose() {}

	private static void runOnUiThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}
}
