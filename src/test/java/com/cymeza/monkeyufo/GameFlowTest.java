/*
 * Plays levels of GameActivity to their end under Robolectric, replacing the updater thread with
 * explicit ticks that idle the main looper and call GameActivity.update. Each test builds a launch
 * intent from an asset name or from a level XML written to the cache directory, starts the
 * activity, and flies it with fly. That helper presses or releases the bottom-right engine button
 * by touch events as the per-tick fall crosses a limit, and returns the first activity started for
 * result. The running Game is read by reflection on AbstractGameActivity's private field. answer
 * feeds a dialog's button result back into the activity. Game.nGameDifficulty and
 * App.bUseAccelerometer are static, so tests that depend on them set them before starting.
 */
package com.cymeza.monkeyufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.cymeza.monkeyufo.engine.AbstractGameActivity;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.entities.Lander;
import com.cymeza.monkeyufo.logic.Game;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Playing a level to its end (jobs J19-J23): GameActivity started as the level selector starts
 * it, run by its own update call and flown with the engine buttons on the game view.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {

	/** "Mind the rock": the monkey at (200,80), the banana right below it, the platform at y 340; awards at 50/100/150. */
	private static final String LEVEL = "main/tutorial/level_2.xml";

	/**
	 * Source of the preferences, cache and files directories and intent context used by every test
	 * and helper.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * commit writes synchronously, so the interval is stored before any activity in the test is
	 * created.
	 */
	@Before
	public void setUp() {
		// The updater thread posts its first tick and then sleeps: the tests run the ticks
		// themselves through GameActivity.update, the call the loop makes, so runs repeat.
		app.getSharedPreferences("GAME_PREFS", 0).edit().putLong("nDesiredMsecBtwUpdates", 1000000000L).commit();
	}

	@Test
	public void softLandingAtImpossibleWinsAwardAndReturnsIt() throws Exception {
		// Difficulty 3 is the only one at which awards are granted, as the last test shows.
		Game.nGameDifficulty = 3;
		GameActivity act = start(level(LEVEL, null)).get();

		// With a limit of 1.0 the engine is held whenever the lander sinks more than one unit per
		// tick, which keeps the touchdown soft.
		IntentForResult won = fly(act, 1.0f, 600);
		assertEquals(VictoryDialog.class.getName(), won.intent.getComponent().getClassName());
		// Request code the activity uses when starting the victory dialog.
		assertEquals(14, won.requestCode);
		assertEquals(100, won.intent.getIntExtra("score", -1));
		// 100 reaches silver (100) exactly, not gold (150)
		assertEquals(2, won.intent.getIntExtra(GameActivity.EXTRA_NEW_AWARD, -1));
		assertEquals(3, won.intent.getIntExtra("difficulty", -1));

		// Presses OK on the victory dialog and hands its result back; the activity then finishes,
		// passing the award and the asset name to its caller.
		answer(act, won, VictoryDialog.class, R.id.btn_victory_ok);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		Intent result = shadowOf(act).getResultIntent();
		assertEquals(2, result.getIntExtra(GameActivity.EXTRA_NEW_AWARD, -1));
		assertEquals(LEVEL, result.getStringExtra(GameActivity.EXTRA_LEVEL_ASSET_NAME));
	}

	@Test
	public void crashLandingLosesThenYesRestartsAndNoLeaves() throws Exception {
		Game.nGameDifficulty = 3;
		GameActivity act = start(level(LEVEL, null)).get();

		// no braking: the monkey hits the platform far faster than 3
		IntentForResult lost = fly(act, 100f, 600);
		assertEquals(RestartLevelDialog.class.getName(), lost.intent.getComponent().getClassName());
		assertEquals(15, lost.requestCode);
		assertEquals("monkey", lost.intent.getStringExtra(RestartLevelDialog.EXTRA_LANDER_TYPE));
		// The crash takes all hit points.
		assertEquals(0, lander(act).getHP());
		// Kept to prove that Yes builds a fresh Game rather than resetting this one.
		Game lostGame = game(act);

		// After Yes the game restarts at its initial state: score 0, full HP and the monkey back
		// at its spawn height of 80.
		answer(act, lost, RestartLevelDialog.class, R.id.btn_restart_level_yes);
		assertFalse(act.isFinishing());
		assertNotSame(lostGame, game(act));
		assertEquals(Game.State.RUNNING, game(act).getState());
		assertEquals(0, game(act).getPlayerOnThisDevice().getScore());
		assertEquals(100, lander(act).getHP());
		assertEquals(80f, lander(act).getPivotAbsPos().y, 0f);

		lost = fly(act, 100f, 600);
		assertEquals(RestartLevelDialog.class.getName(), lost.intent.getComponent().getClassName());
		// No leaves the level, so the caller receives RESULT_CANCELED.
		answer(act, lost, RestartLevelDialog.class, R.id.btn_restart_level_no);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
	}

	@Test
	public void pauseMenuHoldsGameAndContinuesHelpsRestartsExits() throws Exception {
		Game.nGameDifficulty = 0;
		GameActivity act = start(level(LEVEL, "Pick the banana, then land")).get();
		// Waits out the appearing phase so that runs measures real motion.
		appear(act);

		// Back opens the pause menu, and the game must stop moving while it shows.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		assertFalse(runs(act));

		// Help shows the tutorial text passed in the launch intent.
		menu.findViewById(R.id.btn_help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals("Pick the banana, then land",
				((TextView) help.findViewById(R.id.txt_popup_message)).getText().toString());
		// Closing help leaves the menu up and the game still held.
		help.dismiss();
		assertFalse(runs(act));

		menu.findViewById(R.id.btn_continue).performClick();
		assertFalse(menu.isShowing());
		assertTrue(runs(act));

		// Back on the menu itself cancels it, and the game must run again
		act.findViewById(R.id.btn_pause_game).performClick();
		menu = ShadowDialog.getLatestDialog();
		assertFalse(runs(act));
		menu.onBackPressed();
		// Lets the cancel handling posted to the main looper run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(menu.isShowing());
		assertTrue(runs(act));

		act.findViewById(R.id.btn_pause_game).performClick();
		menu = ShadowDialog.getLatestDialog();
		Game before = game(act);
		// Restart swaps in a new Game with the lander back at spawn, which must appear again
		// before it moves.
		menu.findViewById(R.id.btn_restart).performClick();
		assertFalse(menu.isShowing());
		assertNotSame(before, game(act));
		assertEquals(80f, lander(act).getPivotAbsPos().y, 0f);
		appear(act);
		assertTrue(runs(act));

		act.findViewById(R.id.btn_pause_game).performClick();
		// Exit from the menu finishes the activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
		assertTrue(act.isFinishing());
	}

	@Test
	public void pauseWritesAutosaveAndResumeReloadsIt() throws Exception {
		Game.nGameDifficulty = 0;
		// AsyncTasks run inline, so the save on pause and the load on resume finish before the
		// next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<GameActivity> c = start(level(LEVEL, null));
		GameActivity act = c.get();
		// A limit of 100 never brakes, so the monkey falls through the banana and collects its 100
		// points.
		fly(act, 100f, 60);	// free fall past the banana
		Game played = game(act);
		assertEquals(100, played.getPlayerOnThisDevice().getScore());
		float fY = lander(act).getPivotAbsPos().y;
		assertTrue(fY > 200f);

		// Pausing writes the running game to autosave.xml in the files directory.
		c.pause();
		File autosave = new File(act.getFilesDir(), "autosave.xml");
		assertTrue(autosave.exists());

		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Resume loads the autosave into a new Game with the same score and a height within one
		// unit.
		assertNotSame(played, game(act));
		assertEquals(100, game(act).getPlayerOnThisDevice().getScore());
		assertEquals(fY, lander(act).getPivotAbsPos().y, 1f);
		appear(act);
		assertTrue(runs(act));
	}

	@Test
	public void leftWhileTheAutosaveLoadsOrAfterTheEndTheGameGoesOnOnlyAtResume() throws Exception {
		Game.nGameDifficulty = 3;
		// With the accelerometer on, the activity takes a wake lock while the game runs.
		App.bUseAccelerometer = true;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<GameActivity> c = start(level(LEVEL, null));
		GameActivity act = c.get();
		// Paused again before the autosave finishes loading, the activity must not hold the wake
		// lock.
		c.pause().resume().pause();	// left again before the autosave has loaded
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		assertNotNull(fly(act, 100f, 600));	// lost: the pause deletes the autosave
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// With no autosave left after the loss, resume shows no error toast and still takes the
		// wake lock.
		assertNull(ShadowToast.getLatestToast());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void shadowModeSavesTheRunAndTheNextRunFliesItsGhost() throws Exception {
		// Shadow files go to external storage, which must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.getSharedPreferences("PREFS", 0).edit().putBoolean("SHADOW_MODE_ON", true).commit();
		Game.nGameDifficulty = 3;
		GameActivity first = start(level(LEVEL, null)).get();
		assertNotNull(fly(first, 100f, 600));

		// The name comes from the asset path with slashes as underscores and .xml dropped:
		// main/tutorial/level_2.xml gives shadow_main_tutorial_level_2.txt.
		File path = new File(Environment.getExternalStorageDirectory(), "MonkeyUFO/shadow_main_tutorial_level_2.txt");
		List<String> lines = Files.readAllLines(path.toPath());
		// The first recorded line is the spawn point as "x y".
		assertEquals("200 80", lines.get(0));
		assertTrue(lines.size() > 50);

		// the same free fall again: the ghost keeps pace with the lander
		GameActivity second = start(level(LEVEL, null)).get();
		Lander lander = lander(second);
		fly(second, 100f, 30);
		Point2D ghost = lander.getShadowPivotPos();
		assertNotNull(ghost);
		// Both runs fall freely from the same spawn, so after 30 ticks the ghost sits at the
		// lander's height.
		assertEquals((int) lander.getPivotAbsPos().y, (int) ghost.y);
		assertEquals(200, (int) ghost.x);
		assertTrue(lines.contains("200 " + (int) ghost.y));
	}

	@Test
	public void shadowOfALevelFileNamedWithoutXmlGoesBesideIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.getSharedPreferences("PREFS", 0).edit().putBoolean("SHADOW_MODE_ON", true).commit();
		// Writes level.xml, then renames it to "level" so that the path has no extension.
		Intent intent = file(0, "0", "");
		File level = new File(app.getCacheDir(), "level");
		assertTrue(new File(intent.getStringExtra(GameActivity.EXTRA_LEVEL_FULL_PATH)).renameTo(level));
		assertNotNull(fly(start(intent.putExtra(GameActivity.EXTRA_LEVEL_FULL_PATH, level.getPath())).get(), 100f, 40));
		// The level file itself stays intact, and its shadow is written beside it as
		// level_shadow.txt.
		assertTrue(Files.readAllLines(level.toPath()).get(0).startsWith("<savegame"));
		assertTrue(new File(app.getCacheDir(), "level_shadow.txt").exists());
	}

	@Test
	public void levelThatCannotBeLoadedToastsAndFinishes() throws Exception {
		// Only create runs: the activity finishes inside onCreate, so setup is not needed.
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class,
				level("main/tutorial/level_9.xml", null)).create();
		assertTrue(c.get().isFinishing());
		// The toast names the asset that failed.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("level_9.xml"));
		c.destroy();

		Intent intent = new Intent(app, GameActivity.class).putExtra(GameActivity.EXTRA_LEVEL_FULL_PATH, "/nowhere/level.xml");
		c = Robolectric.buildActivity(GameActivity.class, intent).create();
		assertTrue(c.get().isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't load /nowhere/level.xml"));
		c.destroy();

		// a level file cut short
		File f = new File(app.getCacheDir(), "broken.xml");
		// The XML stops inside the root tag.
		Files.write(f.toPath(), "<savegame level_name=\"T\"".getBytes());
		// Reuses the previous intent, replacing only the path extra.
		c = Robolectric.buildActivity(GameActivity.class, intent.putExtra(GameActivity.EXTRA_LEVEL_FULL_PATH, f.getPath())).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void landingSpeedLimitAndLockedPlatform() throws Exception {
		Game.nGameDifficulty = 1;	// safe up to 5; over it 30 score and 20 HP per unit
		// one tick from 339 crosses the platform top at (speed_y + 0.1) * 0.99
		GameActivity act = start(file(0, "4.9", "")).get();	// 4.95
		IntentForResult landed = fly(act, 100f, 20);
		assertEquals(VictoryDialog.class.getName(), landed.intent.getComponent().getClassName());
		assertEquals(100, lander(act).getHP());
		assertEquals(0, landed.intent.getIntExtra("score", -1));

		// (6.4909 + 0.1) × 0.99 ≈ 6.525, 1.525 over; the asserted penalties cut 30.5 HP to 30 and
		// 45.75 score to 45.
		act = start(file(0, "6.4909", "")).get();	// 6.525: 1.525 over
		landed = fly(act, 100f, 20);
		assertEquals(VictoryDialog.class.getName(), landed.intent.getComponent().getClassName());
		assertEquals(70, lander(act).getHP());
		assertEquals(-45, landed.intent.getIntExtra("score", 0));

		// a banana left to pick: the platform stays locked and the lander falls through it
		act = start(file(0, "0", "<goodie type=\"banana\" x=\"20\" y=\"20\"/>")).get();
		// No dialog starts: the lander passes the platform and keeps falling at full HP.
		assertNull(fly(act, 100f, 30));
		assertTrue(lander(act).getPivotAbsPos().y > 360f);
		assertEquals(Game.State.RUNNING, game(act).getState());
		assertEquals(100, lander(act).getHP());
	}

	@Test
	public void awardIsTheHighestThresholdReachedAndOnlyAtImpossible() throws Exception {
		// Rows of score, difficulty and expected award; {199,3,1} passes bronze at 100 but not
		// silver at 200, and {300,2,0} gets nothing below difficulty 3.
		int[][] aScoreDifficultyAward = {
				{99, 3, 0}, {100, 3, 1}, {199, 3, 1}, {200, 3, 2}, {299, 3, 2}, {300, 3, 3}, {300, 2, 0}};
		for (int[] c : aScoreDifficultyAward) {
			Game.nGameDifficulty = c[1];
			// The lander starts one unit above an open platform, so it lands at once and the score
			// stays as written.
			IntentForResult won = fly(start(file(c[0], "0", "")).get(), 100f, 40);
			assertEquals(c[0], won.intent.getIntExtra("score", -1));
			assertEquals("score " + c[0] + " at " + c[1], c[2], won.intent.getIntExtra(GameActivity.EXTRA_NEW_AWARD, -1));
		}
	}

	/** The launch intent as MainLevelSelectorActivity builds it. */
	private Intent level(String sAsset, String sTutorial) {
		// The keys are written as literals, as the level selector sends them.
		return new Intent(app, GameActivity.class)
				.putExtra("EXTRA_LEVEL_ASSET_NAME", sAsset)
				.putExtra("EXTRA_LEVEL_TUTORIAL_MESSAGE", sTutorial);
	}

	/** A level file (launched by full path): the monkey 1 unit above an open platform; awards at 100/200/300. */
	private Intent file(int nScore, String sSpeedY, String sGoodie) throws Exception {
		// Each call overwrites the same cache file, so a started activity must have read it before
		// the next call.
		File f = new File(app.getCacheDir(), "level.xml");
		try (FileWriter w = new FileWriter(f)) {
			// The lander spawns at y 339, just above the platform top at 340, in a 320×400 world.
			w.write("<savegame level_name=\"T\" level_author=\"A\" creation_date=\"0\""
					+ " score_for_bronze=\"100\" score_for_silver=\"200\" score_for_gold=\"300\">"
					+ "<player name=\"P\" score=\"" + nScore + "\"/><world name=\"T\" width=\"320\" height=\"400\">"
					+ "<lander type=\"monkey\" x=\"160\" y=\"339\" fuel_remaining=\"full\" spawn_point_x=\"160\""
					+ " spawn_point_y=\"339\" speed_x=\"0\" speed_y=\"" + sSpeedY + "\"/>" + sGoodie
					+ "<landing_platform type=\"Landing platform metallic\" x=\"140\" y=\"340\"/></world></savegame>");
		}
		return new Intent(app, GameActivity.class).putExtra(GameActivity.EXTRA_LEVEL_FULL_PATH, f.getPath());
	}

	private static ActivityController<GameActivity> start(Intent intent) {
		// setup drives the activity through create, start, resume and becoming visible.
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	/**
	 * Runs the game loop for up to nTicks, holding the up engine (the bottom-right button) while
	 * the lander sinks faster than fMaxSpeed per tick. Returns the first activity started, if any.
	 */
	private static IntentForResult fly(GameActivity act, float fMaxSpeed, int nTicks) throws Exception {
		View view = act.findViewById(R.id.view_game);
		// the host's part: the surface gets its size, which lays out the engine buttons
		shadowOf((SurfaceView) view).getFakeSurfaceHolder().emitSurfaceChanged(0, view.getWidth(), view.getHeight());
		// Waits until the lander has appeared so that the first measured fall is real.
		appear(act);
		boolean bPressed = false;
		float fLastY = lander(act).getPivotAbsPos().y;
		// Ends early once the activity finishes, so no ticks run after a result dialog has been
		// started.
		for (int n = 0; n < nTicks && !act.isFinishing(); n++) {
			tick(act);
			float fY = lander(act).getPivotAbsPos().y;
			// A touch is sent only when the need changes, so each press gets one DOWN and one UP;
			// for example, a fall of 1.3 with a limit of 1.0 presses, and a later fall of 0.8
			// releases.
			if ((fY - fLastY > fMaxSpeed) != bPressed) {
				bPressed = !bPressed;
				long t = SystemClock.uptimeMillis();
				// Touches 40 pixels in from the bottom-right corner, where the up engine button
				// lies.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, bPressed ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
						view.getWidth() - 40, view.getHeight() - 40, 0));
			}
			fLastY = fY;
			// The first activity started for result ends the flight and is returned.
			IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
			if (started != null)
				return started;
		}
		return null;
	}

	private static void tick(GameActivity act) throws Exception {
		// the lander appears for 1.5 s of wall-clock time (World.update)
		if (lander(act).getState() == Lander.State.APPEARING)
			Thread.sleep(50);
		// Advances the main looper's clock by 50 ms, running posted work that falls due, then
		// steps the game as the loop would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		act.update(50);
	}

	private static void appear(GameActivity act) throws Exception {
		// Capped at 100 ticks so that a lander stuck appearing cannot hang the test.
		for (int n = 0; n < 100 && lander(act).getState() == Lander.State.APPEARING; n++)
			tick(act);
	}

	/** Whether the lander moves over a few ticks. */
	private static boolean runs(GameActivity act) throws Exception {
		float fY = lander(act).getPivotAbsPos().y;
		for (int n = 0; n < 3; n++)
			tick(act);
		// Unchanged height over three ticks counts as a held game.
		return lander(act).getPivotAbsPos().y != fY;
	}

	/** Opens the dialog activity that was started, presses its button and hands its result back. */
	private static void answer(GameActivity act, IntentForResult started, Class<? extends Activity> cls, int nButton) {
		// The dialog is built from the exact intent the game started, so it reads the same extras.
		Activity dlg = Robolectric.buildActivity(cls, started.intent).setup().get();
		dlg.findViewById(nButton).performClick();
		// Delivers the dialog's result code and intent as if the dialog had returned to the game.
		shadowOf(act).receiveResult(started.intent, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
		// Runs any work the result handler posted before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Game game(GameActivity act) throws Exception {
		// The game is a private field of the engine base class, so it is read by reflection.
		Field f = AbstractGameActivity.class.getDeclaredField("game");
		f.setAccessible(true);
		return (Game) f.get(act);
	}

	private static Lander lander(GameActivity act) throws Exception {
		// The lander of the local player.
		return game(act).getPlayerOnThisDevice().getLander();
	}
}
