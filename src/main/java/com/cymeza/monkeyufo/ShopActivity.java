/*
 * Runs the shop screen that lists level packs, unlocks them from in-app billing purchases, and
 * decides whether ads are shown. onCreate shows a loading view and starts billing setup. If setup
 * fails, every pack is unlocked and ads are forced on; if it succeeds, the inventory is queried
 * and its listener marks owned packs and checks for the ad-removal purchase. Both paths end in
 * showList, which builds the list from levelPacks. Tapping an unlocked pack opens the level
 * selector, and tapping a locked one starts a purchase flow whose listener updates the pack or the
 * ad state. Ad state is shared through App.bShowAds and the SHOW_ADS entry of the "PREFS"
 * preferences.
 */
package com.cymeza.monkeyufo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.GameListItem;
import com.cymeza.monkeyufo.engine.GameListItemAdapter;
import com.cymeza.monkeyufo.engine.NFListActivity;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.ads.AdsFactory;
import com.cymeza.monkeyufo.engine.ads.AdsHelper;
import com.cymeza.monkeyufo.engine.billing.IabHelper;
import com.cymeza.monkeyufo.engine.billing.IabResult;
import com.cymeza.monkeyufo.engine.billing.Inventory;
import com.cymeza.monkeyufo.engine.billing.Purchase;
import com.cymeza.monkeyufo.logic.Constants;

import java.util.ArrayList;
import java.util.List;

public class ShopActivity extends NFListActivity {

    private static final String TAG = "ShopActivity";

    public static final boolean ARE_ALL_LEVEL_PACKS_UNLOCKED_FOR_TESTING = false;
    public static final boolean ARE_ADS_SHOWN_FOR_TESTING = false;
    
    /**
     * SKU of the ad-removal item; inventory lookups and purchase results are matched against this
     * exact string.
     */
    private static final String REMOVE_ADS_SKU = "remove_ads";

    /**
     * Passed as the request code of every purchase flow; the result comes back through
     * onActivityResult, where iabHelper gets the first chance to handle it.
     */
    private static final int RC_REQUEST = 9711;
    
    /**
     * One row of the shop list: a pack's resources, its billing SKU, which also keys its stored
     * award counts, and whether it can be played now.
     */
    private static class LevelPack extends GameListItem {
        /**
         * Indexed by award number in fillData, so Constants.LevelAward.NUM_OF must not exceed
         * these four ids.
         */
        private static final int[] numCompletedWithAwardTextViewId = {
            R.id.txt_num_completed,
            R.id.txt_num_bronze,
            R.id.txt_num_silver,
            R.id.txt_num_gold,
        };
        /**
         * Static, so ids keep counting up across every pack built in the process, including packs
         * built by later instances of this activity.
         */
        private static int nextIdToUse = 0;
        public boolean isUnlockedByDefault;
        public int iconResId;
        public String sku;
        public int titleResId;
        public int levelTitlesArrayResId;
        public int tutorialMessagesArrayResId;
        public boolean isUnlocked;
        public LevelPack(boolean isUnlockedByDefault, int iconResId, String sku, int titleResId,
                         int levelTitlesArrayResId, int tutorialMessagesArrayResId){
            super(nextIdToUse++);
            this.isUnlockedByDefault = isUnlockedByDefault;
            this.iconResId = iconResId;
            this.sku = sku;
            this.titleResId = titleResId;
            this.levelTitlesArrayResId = levelTitlesArrayResId;
            this.tutorialMessagesArrayResId = tutorialMessagesArrayResId;
            // Starts from the default; inventory results or purchases may later set it to true.
            this.isUnlocked = isUnlockedByDefault;
        }

        @Override
        public void fillData(View view) {
            TextView txtTitle = (TextView) view.findViewById(R.id.txt_level_pack_name);
            txtTitle.setText(titleResId);
            TextView txtStatus = (TextView) view.findViewById(R.id.txt_level_pack_status);
            txtStatus.setText(isUnlocked ? R.string.STR_TAP_TO_PLAY : R.string.STR_TAP_TO_UNLOCK);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.img_shop_item_icon);
            imgIcon.setImageResource(iconResId);
            SharedPreferences prefs = view.getContext().getSharedPreferences("PREFS", MODE_PRIVATE);
            for (int award = 0; award<Constants.LevelAward.NUM_OF; award++){
                TextView txtNumCompletedWithAward = (TextView) view.findViewById(numCompletedWithAwardTextViewId[award]);
                // The key joins "NUM_", the award name and the SKU, so an award named X on the
                // "hedgehog" pack reads "NUM_Xhedgehog"; a missing key shows 0.
                txtNumCompletedWithAward.setText(""+prefs.getInt("NUM_"+Constants.LevelAward.STR[award]+sku, 0));
            }
        }

    }

    // All Level Packs, with their metadata:
    private LevelPack[] levelPacks = new LevelPack[]{
        new LevelPack(true /* always unlocked */, R.drawable.monkey_tutorial_icon,
                "tutorial", R.string.STR_LEVEL_PACK_TUTORIAL,
                R.array.tutorial_levels, R.array.tutorial_tutorial_messages),

        new LevelPack(true /* always unlocked */, R.drawable.lander_hedgehog_icon,
                "hedgehog", R.string.STR_LEVEL_PACK_HEDGEHOG, 
                R.array.hedgehog_levels, R.array.hedgehog_tutorial_messages),

        new LevelPack(true /* always unlocked */, R.drawable.lander_monkey_icon,
                "monkey_earth", R.string.STR_LEVEL_PACK_MONKEY_EARTH,
                R.array.monkey_levels, R.array.monkey_tutorial_messages),
    };

    /**
     * Created in onCreate and disposed in onDestroy; isBillingSupported and billingInitError are
     * only meaningful once its setup callback has run.
     */
    private IabHelper iabHelper;
    private boolean isBillingSupported;
    private String billingInitError;
    private List<GameListItem> itemsList;
    private GameListItemAdapter myAdapter;

    private AdsHelper adsHelper;
    
    private String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkB40wFRJ8H06SZK7SHEYbFTEk+nbm+xIv05K595MJHWwEvjN4h1sCripo6OmcI7mP+E4o8K0hMzAczjz5+tcIDNzNfXe+ldmna8h0Ayn0WBly935dd9qdA9DdSacJ3tKQpxFImkjYVE20ah1aRKtLovluIb8Sxp1dMNlfJ0PUclTsPnwqnCJ8Qr00iGYqR50U7Q4QI6wl6BsvAO3hCydt8klObILEFDNeRT6bNDS4iwLTkSz9EaVcxErhuvdyI1kmZyvDmLmZ/rh6YdP9BUM3ChiGrGdAu/sqzVM3fxmhVQaWLsjuVXpDX7UCugeDdv1XF0+l4nZYJePDQJAh9GO2QIDAQAB";
    
        
  /**
   * Runs after a successful billing setup. On a failed query the packs keep their current flags
   * and ads are left as they were, but the list is still shown so the screen leaves the loading
   * state.
   */
  IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          Log.d(TAG, "Query inventory finished.");

          // Is it a failure?
          if (result.isFailure()) {
              Log.e(TAG, "Failed to query inventory: " + result);
          } else {

              Log.d(TAG, "Query inventory was successful.");
              readOwnedLevelPacks(inventory);
              checkIfPurchasedAdsRemoval(inventory);
              
          }

          // Update the UI: hide the spinner and show the list
          showList();
      }
    };

    /**
     * Cleared before leaving for another screen of this app so that onPause keeps the background
     * music playing; while it is true, pausing stops the music.
     */
    private boolean bShouldStopBgMusicOnPause = true;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop);
        
        // Created before the ads branch below, since both showAds and hideAds use it.
        adsHelper = AdsFactory.getAdsHelper(this, R.id.container_admob_shop);

        if (App.bShowAds) {
            showAds();
        } else {
            hideAds();
        }

        // The list stays hidden until one of the billing callbacks calls showList.
        showLoading();

        // Billing
        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    isBillingSupported = false;
                    billingInitError = result.toString();
                    // Unlocks everything before showList so the rows are built with the final
                    // flags.
                    onBillingNotSupported();
                    showList();
                    return;
                } else {
                    // IAB is set up; now get an inventory of what we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    isBillingSupported = true;
                    // The result arrives in gotInventoryListener, which ends by calling showList.
                    iabHelper.queryInventoryAsync(gotInventoryListener);
                }
            }
        });
        
        ((Button) findViewById(R.id.btn_close_shop)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                GameAudio.playSound(SFX.BUTTON_CLICK);
                // Keeps the music running while returning to the previous screen.
                bShouldStopBgMusicOnPause = false;
                finish();
            }
        });
        
        findViewById(R.id.group_player_submitted_levels).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                openExtraLevels();
            }
        });

        findViewById(R.id.group_buy_remove_ads).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                purchaseRemoveAds();
            }
        });

    }


    
    private void showLoading(){
        findViewById(R.id.group_shop).setVisibility(View.GONE);
        findViewById(R.id.group_shop_loading).setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the list and adapter from levelPacks in array order; onListItemClick relies on that
     * order to map a position back to its pack.
     */
    private void showList() {
        findViewById(R.id.group_shop).setVisibility(View.VISIBLE);
        findViewById(R.id.group_shop_loading).setVisibility(View.GONE);
        itemsList = new ArrayList<GameListItem>();
        for (LevelPack lp : levelPacks)
            itemsList.add(lp);
        myAdapter = new GameListItemAdapter(getLayoutInflater(), itemsList, R.layout.shop_item);
        setListAdapter(myAdapter);
    }


    /**
     * Without billing no pack can be bought, so every pack is opened, and in place of the
     * remove-ads purchase the ads are kept on.
     */
    private void onBillingNotSupported() {
        // without billing, all level packs are unlocked and ads are shown
        unlockAllLevelPacks();
        ensureAdsAreShown();
    }

    private void unlockAllLevelPacks() {
        for(LevelPack levelPack: levelPacks){
            levelPack.isUnlocked = true;
        }
    }
    
    /**
     * Default packs are unlocked outright. Any other pack needs an inventory purchase of its SKU
     * whose developer payload matches, so a purchase with a different payload leaves the pack
     * locked.
     */
    private void readOwnedLevelPacks(Inventory inventory){
        for (LevelPack levelPack: levelPacks) {
            if (levelPack.isUnlockedByDefault) {
                levelPack.isUnlocked = true;
                Log.d(TAG, "Level pack '"+levelPack+"' is unlocked by default");
            } else {
                Purchase purchase = inventory.getPurchase(levelPack.sku);
                levelPack.isUnlocked = (purchase != null && verifyDeveloperPayload(purchase));
                Log.d(TAG, "Level pack '"+levelPack+"' status: "+ (levelPack.isUnlocked ? "purchased" : "locked"));
            }
        }
    }
    
    /**
     * Only a remove-ads purchase with a matching payload hides ads here. Without one,
     * ensureAdsAreShown decides, and it may still hide them through the stored posting flag.
     */
    private void checkIfPurchasedAdsRemoval(Inventory inventory){
        Purchase purchase = inventory.getPurchase(REMOVE_ADS_SKU);
        if (purchase != null && verifyDeveloperPayload(purchase)){
            // already bought the "remove ads" option
            ensureAdsAreRemoved();
        } else {
            ensureAdsAreShown();
        }
    }

    /**
     * Updates the in-memory flag, the ad view, the stored SHOW_ADS value and the buy button
     * together, so this screen and the next launch agree.
     */
    private void ensureAdsAreRemoved(){
        App.bShowAds = false;
        hideAds();
        SharedPreferences prefs = getSharedPreferences("PREFS", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_ADS", false);
        // commit writes synchronously, so the value is saved before the method continues.
        editor.commit();

        this.findViewById(R.id.group_buy_remove_ads).setVisibility(View.GONE);
    }

    /**
     * Ads turn on unless the global flag is already off and the stored posting flag read below is
     * true. If the global flag is on, that posting flag is never checked and ads stay on.
     */
    private void ensureAdsAreShown(){
        SharedPreferences prefs = getSharedPreferences("PREFS", 0);
        if (!App.bShowAds){
            // posting on Facebook is an alternative way to get rid of ads
            boolean hasPostedInFacebookInMonkeyUFO = prefs.getBoolean("HAS_POSTED_ON_FACEBOOK_2", false);
            if (hasPostedInFacebookInMonkeyUFO){
                // the player posted on Facebook, so we should NOT show ads
                ensureAdsAreRemoved();
                return;
            }
        }
        App.bShowAds = true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_ADS", true);
        editor.commit();
        
        // The remove-ads buy option is visible only while ads are on.
        this.findViewById(R.id.group_buy_remove_ads).setVisibility(View.VISIBLE);

        // Must come after App.bShowAds is set to true, because showAds does nothing otherwise.
        showAds();
    }
    
    /**
     * Compares the purchase's payload with the fixed value sent with every purchase request; a
     * null payload gives false.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return getDeveloperPayload().equals(payload);
    }

    private String getDeveloperPayload(){
        return "ORVAL";
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Skipped when another screen of this app is being opened, so the music only stops when
        // the app itself is left.
        if (bShouldStopBgMusicOnPause)
            GameAudio.stopBgMusic();
    }
    
    @Override
    public void onBackPressed(){
        GameAudio.playSound(SFX.BUTTON_CLICK);
        bShouldStopBgMusicOnPause = false;
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        System.gc();
        super.onResume();
        // Restarts the main theme each time the screen returns, including after coming back from
        // the level selector.
        GameAudio.startLoopingBgMusic(this, Constants.MusicStyle.TRACKS[Constants.MusicStyle.MAIN_THEME]);
    }

    /**
     * Guarded by the global flag, so calling this after ad removal has no effect.
     */
    private void showAds() {
        if (App.bShowAds) adsHelper.showAd();
    }
    
    private void hideAds(){
        adsHelper.hideAd();
    }


    @Override
    public void onDestroy() {
        hideAds();
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        if (iabHelper != null) {
            // Any error from dispose is ignored so teardown still finishes and the field is
            // cleared.
            try { iabHelper.dispose(); } catch (Throwable e) {}
            iabHelper = null;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper sees the result first; only results it does not handle go to the
        // default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Returning from a level selector may have changed the award counts in preferences, so the
        // rows are redrawn. This needs the myAdapter that showList creates.
        switch(requestCode){
        case MainLevelSelectorActivity.REQUEST_CODE:
            myAdapter.notifyDataSetChanged();
            break;
        }
    }
    
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                return;
            }
            else if (!verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "Error purchasing '"+purchase.getSku()+"'. Authenticity verification failed.");
                Utils.showStyledPopup(ShopActivity.this, getString(R.string.STR_PURCHASE_HACKED));
                return;
            }
            // congratulations
            Toast.makeText(ShopActivity.this, getString(R.string.STR_PURCHASE_SUCCESSFUL).replace("$ITEM", purchase.getSku()), Toast.LENGTH_LONG).show();

            Log.d(TAG, "Purchase successful: "+purchase.getSku());
            
            String sku = purchase.getSku();
            // A SKU that matches neither remove-ads nor any pack changes nothing beyond the toast.
            if (sku.equals(REMOVE_ADS_SKU)) {
                onPurchasedRemoveAds();
            } else {
                for (LevelPack levelPack : levelPacks){
                    if (sku.equals(levelPack.sku)){
                        onPurchasedLevelPack(levelPack);
                        return;
                    }
                }
            }
        }
    };


    

    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
        super.onListItemClick(l, v, position, id);
        // The position equals the array index because showList adds the packs in array order with
        // no other items.
        LevelPack levelPack = levelPacks[position];
        if (levelPack.isUnlocked) {
            bShouldStopBgMusicOnPause = false;
            Intent intent = new Intent(this, MainLevelSelectorActivity.class);
            // The extras give the selector the pack's SKU and resource ids. It returns under
            // REQUEST_CODE so that onActivityResult refreshes the rows.
            intent.putExtra("level_pack_sku", levelPack.sku);
            intent.putExtra("level_pack_title_res_id", levelPack.titleResId);
            intent.putExtra("level_pack_icon_res_id", levelPack.iconResId);
            intent.putExtra("level_pack_level_titles_array_res_id", levelPack.levelTitlesArrayResId);
            intent.putExtra("level_pack_tutorial_messages_array_res_id", levelPack.tutorialMessagesArrayResId);
            startActivityForResult(intent, MainLevelSelectorActivity.REQUEST_CODE);
        } else {
            purchaseLevelPack(levelPack);
        }
    }

    /**
     * If billing is unavailable, shows the stored setup error. Otherwise starts the purchase with
     * RC_REQUEST and the fixed payload, and purchaseFinishedListener receives the outcome.
     */
    private void purchaseLevelPack(LevelPack levelPack) {
        if (!isBillingSupported) {
            Utils.showStyledPopup(this, getString(R.string.STR_BILLING_NOT_SUPPORTED) + "\n" + billingInitError);
        } else {
            iabHelper.launchPurchaseFlow(this, levelPack.sku, RC_REQUEST,
                    purchaseFinishedListener, getDeveloperPayload());
        }
    }

    /**
     * Works the same way as purchaseLevelPack, but for the remove-ads SKU; it is reached from the
     * buy-ads group rather than from the list.
     */
    private void purchaseRemoveAds() {
        if (!isBillingSupported) {
            Utils.showStyledPopup(this, getString(R.string.STR_BILLING_NOT_SUPPORTED) + "\n" + billingInitError);
        } else {
            iabHelper.launchPurchaseFlow(this, REMOVE_ADS_SKU, RC_REQUEST,
                    purchaseFinishedListener, getDeveloperPayload());
        }
    }


    /**
     * Only this pack's flag changes; notifying the adapter redraws its status text from "tap to
     * unlock" to "tap to play".
     */
    private void onPurchasedLevelPack(LevelPack levelPack) {
        levelPack.isUnlocked = true;
        this.myAdapter.notifyDataSetChanged();

    }
    
    private void onPurchasedRemoveAds() {
        ensureAdsAreRemoved();
    }


    /**
     * The music keeps playing into the extra levels screen. It is started without a request code,
     * so returning from it does not refresh the rows.
     */
    private void openExtraLevels() {
        bShouldStopBgMusicOnPause = false;
        startActivity(new Intent(this, ExtraLevelSelectorActivity.class));
    }

    

}
