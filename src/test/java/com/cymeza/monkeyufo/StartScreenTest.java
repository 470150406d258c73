/*
 * Robolectric tests that drive the start screen and the screens it opens through the shared
 * Screens helpers, then check the outcome in static fields of GameAudio, Game and App, in the
 * prefs, in toasts and in started intents. Each test launches through launch(), which idles the
 * main looper so the launch popups are already showing. Static state is handled around every test:
 * posts are cleared and a MediaPlayer listener is registered before it, and background music is
 * stopped after it. The helpers open the control setup, place downloaded music, read a view's
 * background resource and find the survey dialog.
 */
package com.cymeza.monkeyufo;

import static com.cymeza.monkeyufo.Screens.addAccelerometer;
import static com.cymeza.monkeyufo.Screens.answer;
import static com.cymeza.monkeyufo.Screens.click;
import static com.cymeza.monkeyufo.Screens.prefs;
import static com.cymeza.monkeyufo.Screens.tilt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Start screen jobs (spec jobs.md §2.A, J1-J10 but the music download), from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	/**
	 * Every MediaPlayer created during the current test, in creation order, filled by the listener
	 * set in setUp; tests count its entries to see how many times menu music was started.
	 */
	private final List<MediaPlayer> lsPlayers = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// sentPosts is static, so it is cleared here so the Facebook test counts only its own
		// posts.
		Facebook.sentPosts.clear();
		// The listener is set again for each test so that it adds to this test instance's list
		// rather than an earlier one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lsPlayers.add(player));
	}

	@After
	public void tearDown() {
		// Audio state lives in static GameAudio members, so a track still playing at the end of
		// one test is stopped here.
		GameAudio.stopBgMusic();
	}

	@Test
	public void launchAsksForSoundAndMusicAndYesTurnsBothOn() {
		// Placed before launch so the tracks exist when the yes answer starts menu music; without
		// it no player would be created.
		musicDownloaded();
		Sensor accelerometer = addAccelerometer();
		GameAudio.bIsSoundOn = GameAudio.bIsMusicOn = true;	// left on by an earlier start in this process
		Activity activity = launch().get();
		answer(activity, R.string.STR_ENABLE_SOUND_AND_MUSIC_Q, R.id.btn_popup_0);

		assertTrue(GameAudio.bIsSoundOn);
		assertTrue(GameAudio.bIsMusicOn);
		assertEquals(R.drawable.btn_sound_on, bg(activity, R.id.btn_sound_toggle));
		assertEquals(R.drawable.btn_music_on, bg(activity, R.id.btn_music_toggle));
		// Exactly one player: the yes answer starts a single menu track.
		assertEquals(1, lsPlayers.size());
		assertTrue(lsPlayers.get(0).isPlaying());
		// the first start takes the device's tilt as the zero
		tilt(accelerometer, 1.5f, 7.5f);
		// Read with default 0, so the check fails unless the first tilt reading of (1.5, 7.5) was
		// stored as the zero point.
		assertEquals(1.5f, prefs().getFloat("ZERO_DEVICE_TILT_X", 0), 1e-6);
		assertEquals(7.5f, prefs().getFloat("ZERO_DEVICE_TILT_Y", 0), 1e-6);
		assertTrue(prefs().getBoolean("HAS_SET_INITIAL_TILT_ZERO_POINT", false));
	}

	@Test
	public void soundButtonAsksBeforeTurningOnAndTurnsOffAtOnce() {
		// Sound starts off because the launch question was answered no, so the first click must
		// ask again.
		Activity activity = launchAndSayNo();
		assertFalse(GameAudio.bIsSoundOn);
		View btn = activity.findViewById(R.id.btn_sound_toggle);
		click(btn);
		answer(activity, R.string.STR_ENABLE_SOUND_Q, R.id.btn_popup_1);
		assertFalse(GameAudio.bIsSoundOn);
		assertEquals(R.drawable.btn_sound_off, bg(activity, R.id.btn_sound_toggle));

		click(btn);
		answer(activity, R.string.STR_ENABLE_SOUND_Q, R.id.btn_popup_0);
		assertTrue(GameAudio.bIsSoundOn);
		assertEquals(R.drawable.btn_sound_on, bg(activity, R.id.btn_sound_toggle));

		click(btn);
		// Turning sound off shows no popup: the latest dialog is still the earlier question, which
		// is already closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(GameAudio.bIsSoundOn);
		assertEquals(R.drawable.btn_sound_off, bg(activity, R.id.btn_sound_toggle));
	}

	@Test
	public void shadowModeButtonTogglesThePrefAndExplainsWhenTurnedOn() {
		Activity activity = launchAndSayNo();
		View btn = activity.findViewById(R.id.btn_shadow_mode_toggle);
		assertEquals(R.drawable.btn_shadow_mode_off, bg(activity, R.id.btn_shadow_mode_toggle));
		click(btn);
		answer(activity, R.string.STR_TUTORIAL_SHADOW_MODE, R.id.btn_popup_0);
		assertTrue(prefs().getBoolean("SHADOW_MODE_ON", false));
		assertEquals(R.drawable.btn_shadow_mode_on, bg(activity, R.id.btn_shadow_mode_toggle));

		click(btn);
		// As with sound, turning shadow mode off skips the explanation popup.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(prefs().getBoolean("SHADOW_MODE_ON", true));
		assertEquals(R.drawable.btn_shadow_mode_off, bg(activity, R.id.btn_shadow_mode_toggle));
	}

	@Test
	public void controlSetupSwitchesToTiltSetsZeroAndPowerAndTestsTheTutorialLevel() throws Exception {
		Sensor accelerometer = addAccelerometer();
		ActivityController<StartScreenActivity> ctlStart = launch();
		StartScreenActivity start = ctlStart.get();
		answer(start, R.string.STR_ENABLE_SOUND_AND_MUSIC_Q, R.id.btn_popup_1);
		Activity setup = openControlSetup(ctlStart);
		answer(setup, R.string.STR_TUTORIAL_CALIBRATION, R.id.btn_popup_0);

		View btnZero = setup.findViewById(R.id.btn_set_zero_tilt);
		// The zero-tilt button is hidden until tilt control is chosen.
		assertEquals(View.GONE, btnZero.getVisibility());
		click(setup.findViewById(R.id.btn_ufocontrol_toggle));
		assertTrue(App.bUseAccelerometer);
		assertTrue(setup.getSharedPreferences(App.GAME_PREFS, Context.MODE_PRIVATE).getBoolean("USE_ACCELEROMETER", false));
		assertEquals(setup.getString(R.string.STR_CONTROLS_MODE_TILT), ((Button) setup.findViewById(R.id.btn_ufocontrol_toggle)).getText().toString());
		assertEquals(View.VISIBLE, btnZero.getVisibility());

		// Two presses then one reading: the stored zero must be that reading, and afterwards no
		// sensor listener may remain registered.
		click(btnZero);
		click(btnZero);
		tilt(accelerometer, -2.0f, 5.0f);
		assertTrue(shadowOf((SensorManager) setup.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
		assertEquals(-2.0f, prefs().getFloat("ZERO_DEVICE_TILT_X", 0), 1e-6);
		assertEquals(5.0f, prefs().getFloat("ZERO_DEVICE_TILT_Y", 0), 1e-6);
		assertEquals(setup.getString(R.string.STR_ZERO_TILT_SET), ShadowToast.getTextOfLatestToast());

		((SeekBar) setup.findViewById(R.id.seekbar_sensitivity)).setProgress(100);
		// Slider progress 100 maps to an engine power of 1.0, checked within 1e-4.
		assertEquals(1.0f, prefs().getFloat("ENGINE_POWER", 0), 1e-4);

		// Presses the setup button by its label "Test".
		click(setup, "Test");
		Intent intent = shadowOf(setup).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("main/tutorial/level_0.xml", intent.getStringExtra("EXTRA_LEVEL_ASSET_NAME"));
		// A test run of the tutorial level uses difficulty 3.
		assertEquals(3, Game.nGameDifficulty);
		// Building GameActivity from the started intent checks that the tutorial asset loads
		// without the activity finishing.
		assertFalse(Robolectric.buildActivity(GameActivity.class, intent).create().get().isFinishing());

		click(setup, "OK");
		assertTrue(setup.isFinishing());
		// Resuming the start screen is what lets it show the tilt icon chosen in setup.
		ctlStart.resume();
		assertEquals(R.drawable.btn_ufocontrol_tilt, bg(start, R.id.btn_ufo_control_setup));
	}

	@Test
	public void reopeningControlSetupKeepsTheEnginePowerSet() {
		ActivityController<StartScreenActivity> ctlStart = launch();
		answer(ctlStart.get(), R.string.STR_ENABLE_SOUND_AND_MUSIC_Q, R.id.btn_popup_1);
		Activity setup = openControlSetup(ctlStart);
		((SeekBar) setup.findViewById(R.id.seekbar_sensitivity)).setProgress(12);
		// The power stored for progress 12; the two reopenings below must leave it unchanged.
		float fPower = prefs().getFloat("ENGINE_POWER", 0);
		// Two round trips, so a setup screen opened after an earlier reopening must also show 12.
		for (int n = 0; n < 2; ++n) {
			click(setup, "OK");
			ctlStart.resume();
			setup = openControlSetup(ctlStart);
			assertEquals(12, ((SeekBar) setup.findViewById(R.id.seekbar_sensitivity)).getProgress());
		}
		assertEquals(fPower, prefs().getFloat("ENGINE_POWER", 0), 1e-6);
	}

	@Test
	public void creditsShowTheTextAndCloseWhileTheMenuMusicPlaysOn() {
		musicDownloaded();
		ActivityController<StartScreenActivity> ctlStart = launch();
		StartScreenActivity start = ctlStart.get();
		answer(start, R.string.STR_ENABLE_SOUND_AND_MUSIC_Q, R.id.btn_popup_0);
		click(start.findViewById(R.id.btn_credits));
		Intent intent = shadowOf(start).getNextStartedActivity();
		// The start screen is paused as Android would do when credits cover it, and resumed once
		// they close.
		ctlStart.pause();
		ActivityController<CreditsDialog> ctlCredits = Robolectric.buildActivity(CreditsDialog.class, intent).setup();
		CreditsDialog credits = ctlCredits.get();
		assertEquals(credits.getString(R.string.credits), ((TextView) credits.findViewById(R.id.txt_credits)).getText().toString());

		click(credits.findViewById(R.id.btn_credits_ok));
		assertTrue(credits.isFinishing());
		ctlCredits.pause();
		ctlStart.resume();
		// Still one player: the trip to the credits kept the menu track playing instead of
		// restarting it.
		assertEquals(1, lsPlayers.size());
		assertTrue(lsPlayers.get(0).isPlaying());

		// leaving the start screen any other way stops the music; it starts anew on return
		ctlStart.pause();
		ctlStart.resume();
		// A plain pause and resume creates a second player, so music restarted.
		assertEquals(2, lsPlayers.size());
	}

	@Test
	public void facebookButtonPostsThenAsksBeforePostingAgain() {
		Activity activity = launchAndSayNo();
		View btn = activity.findViewById(R.id.btn_facebook);
		click(btn);
		assertEquals(1, Facebook.sentPosts.size());
		assertEquals(activity.getString(R.string.STR_AD_FACEBOOK_WALL), Facebook.sentPosts.get(0).getString("message"));
		// The posted link is built from the package name.
		assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), Facebook.sentPosts.get(0).getString("link"));
		assertEquals(activity.getString(R.string.STR_FACEBOOK_SUCCESSFUL), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("HAS_POSTED_ON_FACEBOOK_2", false));

		click(btn);
		// btn_popup_1 declines the repeat post and btn_popup_0 accepts it, so the count goes 1, 1,
		// then 2.
		answer(activity, R.string.STR_ALREADY_POSTED_ON_FACEBOOK, R.id.btn_popup_1);
		assertEquals(1, Facebook.sentPosts.size());
		click(btn);
		answer(activity, R.string.STR_ALREADY_POSTED_ON_FACEBOOK, R.id.btn_popup_0);
		assertEquals(2, Facebook.sentPosts.size());
	}

	@Test
	public void fourthLaunchSurveyYesRatesAndNoSendsFeedback() {
		// A stored count of 3 makes the next launch the fourth, which shows the survey.
		prefs().edit().putInt("NUM_LAUNCHED_ALREADY", 3).commit();
		Activity activity = launch().get();
		click(shownSurvey().findViewById(R.id.btn_survey_yes));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
		assertTrue(prefs().getBoolean("TAKEN_SATISFACTION_SURVEY", false));

		// The flag is cleared so only the launch count decides the next two launches: the fifth
		// shows no survey, the eighth does.
		prefs().edit().putBoolean("TAKEN_SATISFACTION_SURVEY", false).commit();
		activity = launch().get();	// 5th
		assertNull(shownSurvey());
		prefs().edit().putInt("NUM_LAUNCHED_ALREADY", 7).commit();
		activity = launch().get();	// 8th
		click(shownSurvey().findViewById(R.id.btn_survey_no));
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		Intent email = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The feedback mail goes out as a chooser that wraps a send intent with this address.
		assertArrayEquals(new String[] { "feedback@studio.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(prefs().getBoolean("TAKEN_SATISFACTION_SURVEY", false));
	}

	@Test
	public void surveyLaterComesBackAtTheNextFourthLaunchAndNeverEndsIt() {
		// Count 7 makes this the eighth launch; "later" leaves the survey untaken, so the twelfth
		// launch asks again, and after "never" the sixteenth does not.
		prefs().edit().putInt("NUM_LAUNCHED_ALREADY", 7).commit();
		launch();
		click(shownSurvey().findViewById(R.id.btn_survey_later));
		assertFalse(prefs().getBoolean("TAKEN_SATISFACTION_SURVEY", false));
		prefs().edit().putInt("NUM_LAUNCHED_ALREADY", 11).commit();
		launch();
		click(shownSurvey().findViewById(R.id.btn_survey_never));
		prefs().edit().putInt("NUM_LAUNCHED_ALREADY", 15).commit();
		launch();
		assertNull(shownSurvey());
	}

	@Test
	public void difficultyShadowModeAndControlModeSurviveARestart() throws Exception {
		ActivityController<StartScreenActivity> ctlStart = launch();
		StartScreenActivity start = ctlStart.get();
		answer(start, R.string.STR_ENABLE_SOUND_AND_MUSIC_Q, R.id.btn_popup_1);
		click(start.findViewById(R.id.btn_shadow_mode_toggle));
		answer(start, R.string.STR_TUTORIAL_SHADOW_MODE, R.id.btn_popup_0);
		Activity setup = openControlSetup(ctlStart);
		click(setup.findViewById(R.id.btn_ufocontrol_toggle));
		click(setup, "OK");
		ctlStart.resume();

		// difficulty: shop, first pack, second level (the first has a fixed difficulty), start dialog
		click(start.findViewById(R.id.btn_start_game));
		ListActivity shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		// Idling lets the shop fill its list before its first item is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(shop.getListView()).performItemClick(0);
		ListActivity levels = Robolectric.buildActivity(MainLevelSelectorActivity.class,
				shadowOf(shop).getNextStartedActivityForResult().intent).setup().get();
		// The level list gets its adapter only after later work, so the main looper is idled every
		// 20 ms until the adapter is set or 20 seconds pass.
		for (long nEnd = System.currentTimeMillis() + 20000; levels.getListAdapter() == null && System.currentTimeMillis() < nEnd; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		// Item 1 is the second level, since the first has a fixed difficulty.
		shadowOf(levels.getListView()).performItemClick(1);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_toggle_level_difficulty));
		assertEquals(1, Game.nGameDifficulty);

		// These statics are cleared and App.onCreate is run again to stand for a restart, so the
		// asserted values can only come back from the stored prefs.
		Game.nGameDifficulty = 0;
		Game.bIsShadowModeOn = false;
		App.bUseAccelerometer = false;
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(1, Game.nGameDifficulty);
		assertTrue(Game.bIsShadowModeOn);
		assertTrue(App.bUseAccelerometer);
	}

	/**
	 * setup() takes the activity through create, start and resume; idling the main looper then
	 * runs posted work, so the sound question or survey is showing when this returns.
	 */
	private static ActivityController<StartScreenActivity> launch() {
		ActivityController<StartScreenActivity> ctl = Robolectric.buildActivity(StartScreenActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return ctl;
	}

	/**
	 * Launches and answers no to sound and music, leaving audio off for tests that only need the
	 * screen.
	 */
	private static Activity launchAndSayNo() {
		Activity activity = launch().get();
		answer(activity, R.string.STR_ENABLE_SOUND_AND_MUSIC_Q, R.id.btn_popup_1);
		return activity;
	}

	/** Presses the start screen's control button and opens what it starts, as Android would. */
	private static Activity openControlSetup(ActivityController<StartScreenActivity> ctlStart) {
		click(ctlStart.get().findViewById(R.id.btn_ufo_control_setup));
		// The setup screen must be started for a result with the dialog's own request code, or the
		// start screen would not receive its result.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(ctlStart.get()).getNextStartedActivityForResult();
		assertEquals(UFOControlSetupDialog.REQUEST_CODE, started.requestCode);
		// The start screen is paused before the setup activity is built; callers resume it after
		// pressing OK.
		ctlStart.pause();
		Activity setup = Robolectric.buildActivity(UFOControlSetupDialog.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return setup;
	}

	/** Tracks are in the music folder from an earlier download. */
	private static void musicDownloaded() {
		// Mounted external storage makes the music folder path usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs().edit().putBoolean("HAS_DOWNLOADED_MUSIC_2", true).commit();
		// Each track of style 5 is registered with ShadowMediaPlayer as a 100 ms file with no
		// preparation delay; the shadow rejects data sources it has no media info for.
		for (String sTrack : Constants.MusicStyle.TRACKS[5])
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Environment.getExternalStorageDirectory() + "/MonkeyUFO/music/" + sTrack),
					new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	private static int bg(Activity activity, int nViewId) {
		// Returns the drawable resource the background was created from, for comparison with
		// R.drawable ids.
		return shadowOf(activity.findViewById(nViewId).getBackground()).getCreatedFromResId();
	}

	/** The survey dialog if one is showing, else null. */
	private static Dialog shownSurvey() {
		// getShownDialogs also lists dialogs since dismissed, so a dialog counts only if it is
		// showing and has the survey's yes button.
		for (Dialog dlg : ShadowDialog.getShownDialogs())
			if (dlg.isShowing() && dlg.findViewById(R.id.btn_survey_yes) != null)
				return dlg;
		return null;
	}
}
