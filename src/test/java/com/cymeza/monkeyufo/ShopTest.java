/*
 * Robolectric tests of the shop screen: its three level-pack rows, the intent a row starts, and
 * the remove-ads row. Each test opens the shop and checks the ads state through assertAdsShown,
 * which compares App.bShowAds, the "SHOW_ADS" pref, the banner and the remove-ads row against one
 * value. Purchases come from the static IabHelper.ownedInventory, which tests fill before opening
 * the shop and tearDown resets.
 */
package com.cymeza.monkeyufo;

import static com.cymeza.monkeyufo.Screens.click;
import static com.cymeza.monkeyufo.Screens.prefs;
import static com.cymeza.monkeyufo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cymeza.monkeyufo.engine.billing.IabHelper;
import com.cymeza.monkeyufo.engine.billing.Inventory;
import com.cymeza.monkeyufo.engine.billing.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Shop jobs (spec jobs.md §2.B, J11-J13): the level packs, remove ads, and the ads state on every open. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	@After
	public void tearDown() {
		// The inventory is static, so a purchase added by one test would otherwise still be owned
		// in the next.
		IabHelper.ownedInventory = new Inventory();
	}

	@Test
	public void listsThePacksAndAPackOpensItsLevels() {
		ListActivity shop = openShop();
		assertEquals(View.VISIBLE, shop.findViewById(R.id.group_shop).getVisibility());
		// Expected pack titles in row order; every row reads the tap-to-play status.
		int[] anTitles = { R.string.STR_LEVEL_PACK_TUTORIAL, R.string.STR_LEVEL_PACK_HEDGEHOG, R.string.STR_LEVEL_PACK_MONKEY_EARTH };
		assertEquals(3, shop.getListAdapter().getCount());
		for (int i = 0; i < 3; ++i) {
			View row = shop.getListAdapter().getView(i, null, shop.getListView());
			assertEquals(shop.getString(anTitles[i]), text(row, R.id.txt_level_pack_name));
			assertEquals(shop.getString(R.string.STR_TAP_TO_PLAY), text(row, R.id.txt_level_pack_status));
		}
		assertEquals(View.VISIBLE, shop.findViewById(R.id.group_buy_remove_ads).getVisibility());

		// Row 1 is the hedgehog pack; the shop starts its selector for a result with request code
		// 504 and passes the pack's resources as extras.
		shadowOf(shop.getListView()).performItemClick(1);
		ShadowActivity.IntentForResult started = shadowOf(shop).getNextStartedActivityForResult();
		assertEquals(504, started.requestCode);
		Intent intent = started.intent;
		assertEquals(MainLevelSelectorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("hedgehog", intent.getStringExtra("level_pack_sku"));
		assertEquals(R.string.STR_LEVEL_PACK_HEDGEHOG, intent.getIntExtra("level_pack_title_res_id", 0));
		assertEquals(R.drawable.lander_hedgehog_icon, intent.getIntExtra("level_pack_icon_res_id", 0));
		assertEquals(R.array.hedgehog_levels, intent.getIntExtra("level_pack_level_titles_array_res_id", 0));
		assertEquals(R.array.hedgehog_tutorial_messages, intent.getIntExtra("level_pack_tutorial_messages_array_res_id", 0));
	}

	@Test
	public void removeAdsAnsweredUnpaidBuysNothingAndAdsStay() {
		ListActivity shop = openShop();
		click(shop.findViewById(R.id.group_buy_remove_ads));
		// An unanswered purchase shows no toast and leaves ads on.
		assertNull(ShadowToast.getTextOfLatestToast());	// no "purchase successful"
		assertAdsShown(shop, true);
	}

	@Test
	public void aFacebookPostKeepsAdsOffWithoutAPurchaseAndOnlyThen() {
		// Ads are saved off together with the posted flag.
		prefs().edit().putBoolean("SHOW_ADS", false).putBoolean("HAS_POSTED_ON_FACEBOOK_2", true).commit();
		// Re-running onCreate reads the saved choice into App.bShowAds.
		RuntimeEnvironment.getApplication().onCreate();	// a later start reads the saved choice
		assertFalse(App.bShowAds);
		assertAdsShown(openShop(), false);

		// Without the posted flag, the shop turns ads back on even though the pref said off.
		prefs().edit().remove("HAS_POSTED_ON_FACEBOOK_2").commit();
		assertAdsShown(openShop(), true);
	}

	@Test
	public void aPaidAdRemovalTurnsAdsOffButOnlyWithTheRightPayload() {
		// Only the purchase payload the shop accepts counts: "FORGED" leaves ads on, and "ORVAL"
		// turns them off.
		IabHelper.ownedInventory.addPurchase(new Purchase("remove_ads", "FORGED"));
		assertAdsShown(openShop(), true);

		IabHelper.ownedInventory.addPurchase(new Purchase("remove_ads", "ORVAL"));
		assertAdsShown(openShop(), false);
	}

	private static ListActivity openShop() {
		ListActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return shop;
	}

	/** Ads on or off everywhere: the flag, the saved pref, the banner and the remove-ads row. */
	private static void assertAdsShown(ListActivity shop, boolean bShown) {
		assertEquals(bShown, App.bShowAds);
		// The default is the opposite of the expected value, so a missing key fails the check.
		assertEquals(bShown, prefs().getBoolean("SHOW_ADS", !bShown));
		// The banner is looked up by its tag inside the shop's ad container; it counts as shown
		// only if present and visible.
		View banner = shop.findViewById(R.id.container_admob_shop).findViewWithTag("placeholder_ad_banner");
		assertEquals(bShown, banner != null && banner.getVisibility() == View.VISIBLE);
		assertEquals(bShown ? View.VISIBLE : View.GONE, shop.findViewById(R.id.group_buy_remove_ads).getVisibility());
	}
}
