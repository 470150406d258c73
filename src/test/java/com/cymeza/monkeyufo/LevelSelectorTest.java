/*
 * Robolectric tests that open the level lists the way the shop does and play them as a player
 * would, reading rows, start dialogs and the "PREFS" preferences. packIntent taps a shop row and
 * captures the intent it starts; openPack and openExtraLevels launch a selector with it, and
 * loaded polls the main looper until the background loader sets the adapter. A level is played by
 * chaining openStartDialog, start and win, which feeds a RESULT_OK back as if the game returned.
 * Progress lives under a per-level key prefix plus "LEVEL_STATUS" or "LEVEL_AWARD", and the
 * difficulty lives in the static Game.nGameDifficulty and the "GAME_DIFFICULTY" pref.
 */
package com.cymeza.monkeyufo;

import static com.cymeza.monkeyufo.Screens.click;
import static com.cymeza.monkeyufo.Screens.prefs;
import static com.cymeza.monkeyufo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Level selection jobs (spec jobs.md §2.B J14, §2.C J15), from the shop. */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectorTest {

	/**
	 * Key prefixes of the three tutorial levels, in row order. As the asserts show, status 0 is
	 * locked, 1 available and 2 won.
	 */
	private static final String[] AS_TUTORIAL_KEYS = { "main/tutorialFirst_flight", "main/tutorialFuel_stop", "main/tutorialMind_the_rock" };

	@Test
	public void mainLevelsShowStatusesAndStartAnAvailableLevel() throws Exception {
		// Shop row 0 is the tutorial pack, so openPack(0) shows its three levels.
		ListActivity levels = openPack(0);
		assertEquals(3, levels.getListAdapter().getCount());
		assertEquals("1. Fuel stop", text(row(levels, 1), R.id.txt_main_level_name));
		assertIcons(levels, R.drawable.level_available, R.drawable.level_available, R.drawable.level_locked);

		// A locked row only shows a toast; no start dialog opens.
		shadowOf(levels.getListView()).performItemClick(2);
		assertEquals(levels.getString(R.string.STR_LEVEL_LOCKED), ShadowToast.getTextOfLatestToast());

		Dialog dlg = openStartDialog(levels, 1);
		assertEquals("Fuel stop", text(dlg.getWindow().getDecorView(), R.id.txt_start_level_title));
		String[] asDifficulty = levels.getResources().getStringArray(R.array.difficulty);
		// Each click steps the difficulty by one and wraps after 3, so clicks 1 to 4 give 1, 2, 3,
		// 0. Only difficulty 3 shows the award and score group.
		for (int n = 1; n <= 4; ++n) {
			click(dlg.findViewById(R.id.btn_toggle_level_difficulty));
			assertEquals(n % 4, Game.nGameDifficulty);
			assertEquals(n % 4, prefs().getInt("GAME_DIFFICULTY", -1));
			assertEquals(asDifficulty[n % 4], text(dlg.getWindow().getDecorView(), R.id.btn_toggle_level_difficulty));
			assertEquals(n == 3 ? View.VISIBLE : View.GONE, dlg.findViewById(R.id.group_start_level_awards_score).getVisibility());
		}

		// After four clicks the difficulty is back at 0. Row 1 maps to asset level_1.xml and to
		// entry 1 of the tutorial messages.
		Intent intent = start(levels, dlg).intent;
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("main/tutorial/level_1.xml", intent.getStringExtra(GameActivity.EXTRA_LEVEL_ASSET_NAME));
		assertEquals(levels.getResources().getStringArray(R.array.tutorial_tutorial_messages)[1],
				intent.getStringExtra("EXTRA_LEVEL_TUTORIAL_MESSAGE"));
		// GameActivity must accept the intent as built and not finish at once.
		assertFalse(Robolectric.buildActivity(GameActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void aWinMarksTheLevelWonOpensTheNextTwoAndKeepsAnAwardOnlyAtDifficulty3() throws Exception {
		prefs().edit().putInt(AS_TUTORIAL_KEYS[1] + "LEVEL_STATUS", 0).commit();	// level 1 locked too
		ListActivity levels = openPack(0);
		assertIcons(levels, R.drawable.level_available, R.drawable.level_locked, R.drawable.level_locked);

		// level 0 forces the easy difficulty: the win counts, its award does not
		win(levels, start(levels, openStartDialog(levels, 0)), 3);
		// The win sets status 2 and opens both following levels (status 1). No award key is
		// written, and the row shows award image 0.
		assertEquals(2, prefs().getInt(AS_TUTORIAL_KEYS[0] + "LEVEL_STATUS", -1));
		assertFalse(prefs().contains(AS_TUTORIAL_KEYS[0] + "LEVEL_AWARD"));
		assertEquals(1, prefs().getInt(AS_TUTORIAL_KEYS[1] + "LEVEL_STATUS", -1));
		assertEquals(1, prefs().getInt(AS_TUTORIAL_KEYS[2] + "LEVEL_STATUS", -1));
		assertIcons(levels, Constants.LevelAward.IMAGE[0], R.drawable.level_available, R.drawable.level_available);

		Dialog dlg = openStartDialog(levels, 1);
		// From difficulty 0, three clicks reach 3, the only level at which the award is kept.
		for (int n = 0; n < 3; ++n)
			click(dlg.findViewById(R.id.btn_toggle_level_difficulty));
		win(levels, start(levels, dlg), 2);
		// Award 2 is saved and drawn as silver.
		assertEquals(2, prefs().getInt(AS_TUTORIAL_KEYS[1] + "LEVEL_AWARD", -1));
		assertIcons(levels, Constants.LevelAward.IMAGE[0], R.drawable.award_silver, R.drawable.level_available);
		// One counter per award kind and pack: level 0's win counted as none, level 1's as silver.
		assertEquals(1, prefs().getInt("NUM_nonetutorial", 0));
		assertEquals(1, prefs().getInt("NUM_silvertutorial", 0));

		// opened again, the list shows what was saved
		assertIcons(openPack(0), Constants.LevelAward.IMAGE[0], R.drawable.award_silver, R.drawable.level_available);
	}

	@Test
	public void loadingOpensTheLevelsAfterASavedWinAndRejectsAShortTitleArray() throws Exception {
		// A won level 0 found on load must unlock levels 1 and 2 without a new win.
		prefs().edit().putInt(AS_TUTORIAL_KEYS[0] + "LEVEL_STATUS", 2).commit();
		assertIcons(openPack(0), Constants.LevelAward.IMAGE[0], R.drawable.level_available, R.drawable.level_available);

		// hedgehog has three files; one title is not enough
		Intent intent = packIntent(1).putExtra("level_pack_level_titles_array_res_id", R.array.hedgehog_tutorial_messages);
		// loaded() is not used here because it asserts that the activity is not finishing. This
		// loop waits up to 20 s for the finish instead.
		Activity levels = Robolectric.buildActivity(MainLevelSelectorActivity.class, intent).setup().get();
		for (long nEnd = System.currentTimeMillis() + 20000; !levels.isFinishing() && System.currentTimeMillis() < nEnd; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(levels.isFinishing());
		assertEquals("The array of level titles for main/hedgehog must have 3 elements", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void extraLevelsListSortsByEachColumnAndStartALevel() throws Exception {
		ListActivity extra = openExtraLevels();
		// On the first open the extra list shows a tutorial popup; button 0 closes it.
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(extra.getString(R.string.STR_TUTORIAL_EXTRA_LEVELS), text(popup.getWindow().getDecorView(), R.id.txt_popup_message));
		click(popup.findViewById(R.id.btn_popup_0));

		View row = row(extra, 1);
		assertEquals("Hedgehog meadow", text(row, R.id.txt_extra_level_name));
		assertEquals("Player levels", text(row, R.id.txt_extra_level_author));
		assertEquals("2014 Sep 6", text(row, R.id.txt_extra_level_creation_date));

		String sBanana = "Banana tower", sHedgehog = "Hedgehog meadow";
		// The default order is by date, newest first, so Banana tower comes before Hedgehog
		// meadow.
		assertOrder(extra, sBanana, sHedgehog);	// newest first
		// Each step is {sort button, expected first row, expected second row}. From date
		// descending, the first name click keeps the descending direction (Hedgehog first), and
		// the second click flips to ascending (Banana first).
		Object[][] aSteps = {
				{ R.id.btn_extra_level_sort_name, sHedgehog, sBanana },	// new column keeps the direction
				{ R.id.btn_extra_level_sort_name, sBanana, sHedgehog },	// same column flips it
				{ R.id.btn_extra_level_sort_date, sHedgehog, sBanana },
				{ R.id.btn_extra_level_sort_date, sBanana, sHedgehog },
				{ R.id.btn_extra_level_sort_author, sHedgehog, sBanana },
				{ R.id.btn_extra_level_sort_author, sBanana, sHedgehog } };
		for (Object[] step : aSteps) {
			click(extra.findViewById((Integer) step[0]));
			assertOrder(extra, (String) step[1], (String) step[2]);
		}
		// Only the active sort column shows its arrow image.
		assertEquals(View.VISIBLE, extra.findViewById(R.id.img_extra_level_sort_author).getVisibility());
		assertEquals(View.INVISIBLE, extra.findViewById(R.id.img_extra_level_sort_date).getVisibility());

		Intent intent = start(extra, openStartDialog(extra, 1)).intent;
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("extra/hedgehog_meadow.xml", intent.getStringExtra(GameActivity.EXTRA_LEVEL_ASSET_NAME));
	}

	@Test
	public void extraLevelProgressIsReadFromAndSavedToThePrefs() throws Exception {
		// Extra level keys are "Extra" plus the file name plus the suffix. Hedgehog meadow is set
		// to won with award 3, which is drawn gold.
		prefs().edit().putInt("Extrahedgehog_meadow.xmlLEVEL_STATUS", 2).putInt("Extrahedgehog_meadow.xmlLEVEL_AWARD", 3).commit();
		ListActivity extra = openExtraLevels();
		assertIcons(extra, R.drawable.level_available, R.drawable.award_gold);

		Dialog dlg = openStartDialog(extra, 0);
		// Three clicks give difficulty 3, so the bronze award (1) from the win is kept.
		for (int n = 0; n < 3; ++n)
			click(dlg.findViewById(R.id.btn_toggle_level_difficulty));
		assertEquals(3, prefs().getInt("GAME_DIFFICULTY", -1));
		win(extra, start(extra, dlg), 1);
		assertEquals(2, prefs().getInt("Extrabanana_tower.xmlLEVEL_STATUS", -1));
		assertEquals(1, prefs().getInt("Extrabanana_tower.xmlLEVEL_AWARD", -1));
		// A fresh list reads back the saved bronze for Banana tower.
		assertIcons(openExtraLevels(), R.drawable.award_bronze, R.drawable.award_gold);
	}

	/** The shop's intent for pack nPack, as a tap on its row makes it. */
	private static Intent packIntent(int nPack) {
		// Idling runs the shop's posted setup before its row is tapped.
		ListActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(shop.getListView()).performItemClick(nPack);
		// The shop starts the selector for a result, so its intent is taken from that record.
		return shadowOf(shop).getNextStartedActivityForResult().intent;
	}

	private static ListActivity openPack(int nPack) throws Exception {
		// The test runs the selector it was sent to, under the shop's intent.
		return loaded(Robolectric.buildActivity(MainLevelSelectorActivity.class, packIntent(nPack)).setup().get());
	}

	private static ListActivity openExtraLevels() throws Exception {
		ListActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The player-submitted group starts the extra list with a plain startActivity, not one for
		// a result.
		click(shop.findViewById(R.id.group_player_submitted_levels));
		return loaded(Robolectric.buildActivity(ExtraLevelSelectorActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get());
	}

	/** Waits for the background loader to hand the list its adapter. */
	private static ListActivity loaded(ListActivity activity) throws Exception {
		// The loader runs on another thread and hands over the adapter through the main looper.
		// The loop idles that looper every 20 ms for up to 20 s.
		for (long nEnd = System.currentTimeMillis() + 20000; activity.getListAdapter() == null && System.currentTimeMillis() < nEnd; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		// A rejected pack finishes the activity instead of filling the list, so this check catches
		// a failed load.
		assertFalse(activity.isFinishing());
		return activity;
	}

	private static Dialog openStartDialog(ListActivity activity, int nPosition) {
		shadowOf(activity.getListView()).performItemClick(nPosition);
		// Idling lets the dialog show before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		return dlg;
	}

	private static ShadowActivity.IntentForResult start(Activity activity, Dialog dlg) {
		// OK must close the dialog and start the game for a result; 71 is the request code this
		// selector uses.
		click(dlg.findViewById(R.id.btn_start_level_ok));
		assertFalse(dlg.isShowing());
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(71, started.requestCode);
		return started;
	}

	/** GameActivity's answer to a win: its own intent back with the award. */
	private static void win(Activity activity, ShadowActivity.IntentForResult started, int nAward) {
		// The result carries a copy of the start intent plus the award, so the selector can tell
		// which level was won.
		Intent data = new Intent(started.intent).putExtra(GameActivity.EXTRA_NEW_AWARD, nAward);
		// receiveResult delivers this to the selector's onActivityResult; the idle runs whatever
		// that handler posts.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertIcons(ListActivity activity, int... anResIds) {
		assertEquals(anResIds.length, activity.getListAdapter().getCount());
		// The two selectors use different row layouts, so the status image id differs.
		int nImgId = activity instanceof MainLevelSelectorActivity ? R.id.img_main_level_status_award : R.id.img_extra_level_status_award;
		for (int i = 0; i < anResIds.length; ++i)
			assertEquals("row " + i, anResIds[i], shadowOf(((ImageView) row(activity, i).findViewById(nImgId)).getDrawable()).getCreatedFromResId());
	}

	private static void assertOrder(ListActivity activity, String... asNames) {
		for (int i = 0; i < asNames.length; ++i)
			assertEquals(asNames[i], text(row(activity, i), R.id.txt_extra_level_name));
	}

	private static View row(ListActivity activity, int nPosition) {
		// Passing a null convertView builds a fresh row each call, so it reflects the adapter's
		// current data and order.
		return activity.getListAdapter().getView(nPosition, null, activity.getListView());
	}
}
