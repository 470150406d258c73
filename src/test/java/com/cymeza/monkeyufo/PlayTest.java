package com.cymeza.monkeyufo;

import static com.cymeza.monkeyufo.Screens.addAccelerometer;
import static com.cymeza.monkeyufo.Screens.tilt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.cymeza.monkeyufo.engine.Animation;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.GameView;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.engine.physics.Vector2D;
import com.cymeza.monkeyufo.entities.Lander;
import com.cymeza.monkeyufo.entities.LanderBuff_Armor;
import com.cymeza.monkeyufo.entities.LanderBuff_ForbidMovement;
import com.cymeza.monkeyufo.entities.LanderBuff_ScoreGainMult;
import com.cymeza.monkeyufo.entities.LanderBuff_ThinMatter;
import com.cymeza.monkeyufo.entities.LanderBuff_TimeStop;
import com.cymeza.monkeyufo.logic.Game;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 12, playing a level: GameActivity started on an asset level as the level selector starts it,
 * run by its own updater thread (one tick per 50 ms of real time, handled on the main looper) and
 * flown with its own controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	private ActivityController<GameActivity> controller;
	private Game game;
	private GameView view;

	@Before
	public void setUp() {
		Game.nGameDifficulty = 1;
		Game.bIsShadowModeOn = false;
		App.bUseAccelerometer = false;
		App.fGlobalScaling = 1.0f;
		GameAudio.bIsSoundOn = true;
	}

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void enginesFlyTheLanderByTheirButtonsAndBurnFuelWhileOn() throws Exception {
		Lander lander = start("main/tutorial/level_0.xml", 60, 150);
		final int nW = view.getWidth(), nH = view.getHeight();

		// the monkey's up engine: its button's touch area is the bottom right 110 x 140
		touch(MotionEvent.ACTION_DOWN, nW - 55, nH - 70);
		final float fY0 = lander.getPivotAbsPos().y;
		tickUntil("rises", () -> lander.getPivotAbsPos().y < fY0 - 10);
		assertTrue(lander.getFuelRemaining() < 300);

		touch(MotionEvent.ACTION_UP, nW - 55, nH - 70);
		tick();
		final float fFuel = lander.getFuelRemaining();
		final float fY1 = lander.getPivotAbsPos().y;
		tickUntil("falls", () -> lander.getPivotAbsPos().y > fY1 + 1);
		assertEquals(fFuel, lander.getFuelRemaining(), 0);

		// the engine pushing left: bottom left 75 x 140
		touch(MotionEvent.ACTION_DOWN, 37, nH - 70);
		final float fX0 = lander.getPivotAbsPos().x;
		tickUntil("moves left", () -> lander.getPivotAbsPos().x < fX0 - 3);
		assertTrue(lander.getFuelRemaining() < fFuel);
	}

	@Test
	public void tiltingTheDeviceDrivesTheEngines() throws Exception {
		App.bUseAccelerometer = true;
		Sensor accelerometer = addAccelerometer();
		Lander lander = start("main/tutorial/level_0.xml", 60, 150);

		// the neutral tilt is (0, 6): a lower y reading leans the device back, which fires the up engine
		tilt(accelerometer, 0, 2);
		final float fY0 = lander.getPivotAbsPos().y;
		tickUntil("rises", () -> lander.getPivotAbsPos().y < fY0 - 10);
		final float fFuel = lander.getFuelRemaining();
		assertTrue(fFuel < 300);

		// leaning right (x reading below 0) fires the engine that pushes right; the up engine stops
		tilt(accelerometer, -4, 6);
		final float fX0 = lander.getPivotAbsPos().x;
		tickUntil("moves right", () -> lander.getPivotAbsPos().x > fX0 + 3);
		assertEquals(0, lander.getEngines()[0].getPower(), 0);
		assertTrue(lander.getFuelRemaining() < fFuel);
	}

	@Test
	public void goodiesApplyTheirEffectsWhenCollected() throws Exception {
		// rotten fruit, then star, then banana (difficulty 1: bad goodies count half)
		Lander lander = start("main/monkey_earth/level_0.xml", 100, 60);
		pickUp(lander, 52, 270);
		assertEquals(-12, score());		// -50 * 0.5, then * 0.5, truncated
		assertEquals(80, lander.getHP());
		assertEquals(280, lander.getFuelRemaining(), 0.001);
		pickUp(lander, 272, 170);
		assertEquals(-24, score());
		assertEquals(100, lander.getHP());
		// a frame drawn: the HUD's thumbnail of the banana, the goodie that unlocks the platform,
		// leaves the frames of the banana on screen in use
		Bitmap banana = ((Animation[]) ReflectionHelpers.getField(lander.getGoodieTypeUnlockingPlatform(), "animations"))[0].getFrames()[0];
		game.render(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		assertFalse(banana.isRecycled());
		pickUp(lander, 165, 190);
		assertEquals(76, score());

		// spring: velocity set to (0, -3), boosted by 1.5 and moved 40 up
		lander = start("main/monkey_earth/level_1.xml", 260, 60);
		lander.setPositionInEditor(new Point2D(52, 370));
		final Vector2D velocity = ReflectionHelpers.getField(lander, "velocity");
		tickUntil("springs", () -> velocity.y < -3);
		assertEquals(0, velocity.x, 0);
		assertTrue(velocity.y < -4);
		assertTrue(lander.getPivotAbsPos().y < 370 - 35);

		// potion: its buffs are put on
		lander = start("main/monkey_earth/level_2.xml", 170, 100);
		final Lander potionTaker = lander;
		lander.setPositionInEditor(new Point2D(72, 220));
		tickUntil("takes the potion", () -> potionTaker.hasBuffOfClass(LanderBuff_Armor.class));
		assertTrue(lander.hasBuffOfClass(LanderBuff_ThinMatter.class));
		assertTrue(lander.hasBuffOfClass(LanderBuff_ScoreGainMult.class));
	}

	@Test
	public void buffsHoldTheLanderUntilTheirTicksRunOut() throws Exception {
		// the hourglass stops time and forbids moving up for 60 ticks
		Lander lander = start("main/hedgehog/level_2.xml", 220, 100);
		lander.setPositionInEditor(new Point2D(312, 320));
		tickUntil("takes the hourglass", () -> lander.hasBuffOfClass(LanderBuff_ForbidMovement.class));
		// the hedgehog's up engine: bottom left 110 x 140
		touch(MotionEvent.ACTION_DOWN, 55, view.getHeight() - 70);
		final float fY0 = lander.getPivotAbsPos().y;
		for (int i = 0; i < 20; i++) {
			tick();
			assertTrue(lander.getPivotAbsPos().y >= fY0);
		}
		assertTrue(lander.hasBuffOfClass(LanderBuff_TimeStop.class));
		tickUntil("buffs run out", () -> !lander.hasBuffOfClass(LanderBuff_ForbidMovement.class));
		assertFalse(lander.hasBuffOfClass(LanderBuff_TimeStop.class));
		tickUntil("rises", () -> lander.getPivotAbsPos().y < fY0 - 5);
	}

	@Test
	public void obstaclesAndMobsCostHPWhenHit() throws Exception {
		Lander lander = start("main/monkey_earth/level_1.xml", 260, 60);
		// the rock glides between x 300 and 330 at y 180
		lander.setPositionInEditor(new Point2D(335, 215));
		tickUntil("hits the rock", () -> lander.getHP() < 100);
		lander.setPositionInEditor(new Point2D(100, 300));
		assertEquals(90, lander.getHP());
		assertEquals(-10, score());

		// the penalty comes at most once per 800 ms
		Thread.sleep(900);
		tick();
		// the bird standing at (320, 300), read from an obstacle tag
		lander.setPositionInEditor(new Point2D(336, 318));
		tickUntil("hits the bird", () -> lander.getHP() < 90);
		assertEquals(80, lander.getHP());
	}

	@Test
	public void areaEffectorsPushTheLanderAndSound() throws Exception {
		Lander lander = start("main/monkey_earth/level_2.xml", 170, 100);
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(GameAudio.class, "soundPool"));

		// the magnet's centre is (40, 60): it pulls left
		lander.setPositionInEditor(new Point2D(100, 80));
		tickUntil("pulled", () -> lander.getPivotAbsPos().x < 99.5f);
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_magnet));

		// the wind at (440, 60) blows right
		lander.setPositionInEditor(new Point2D(400, 100));
		tickUntil("blown", () -> lander.getPivotAbsPos().x > 400.5f);
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_wind));

		// the fan at (40, 360) pushes away from itself, up and to the right here
		assertFalse(sounds.wasResourcePlayed(R.raw.sfx_fan));
		lander.setPositionInEditor(new Point2D(100, 346));
		tickUntil("fanned", () -> lander.getPivotAbsPos().x > 100.5f);
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_fan));
	}

	@Test
	public void pauseDropsQueuedTicksAndANewSurfaceIsPaintedAgain() throws Exception {
		Lander lander = start("main/tutorial/level_0.xml", 60, 150);
		final float fY0 = lander.getPivotAbsPos().y;
		tickUntil("falls", () -> lander.getPivotAbsPos().y > fY0 + 1);
		Thread.sleep(120);	// ticks wait on the main looper
		stop();
		final float fY1 = lander.getPivotAbsPos().y;
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fY1, lander.getPivotAbsPos().y, 0);

		// the host's part: the surface goes and comes back
		SurfaceHolder holder = view.getHolder();
		view.surfaceCreated(holder);
		view.surfaceDestroyed(holder);
		view.surfaceCreated(holder);
		assertTrue(((Thread) ReflectionHelpers.getField(view, "repaintThread")).isAlive());
		view.surfaceDestroyed(holder);
	}

	/**
	 * Starts the level as the level selector does, with the lander first moved to (x, y), where
	 * nothing is in its way down while the activity comes up; then reports the view's size as the
	 * surface's.
	 */
	private Lander start(String sAsset, float x, float y) {
		stop();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.EXTRA_LEVEL_ASSET_NAME, sAsset);
		controller = Robolectric.buildActivity(GameActivity.class, intent).create();
		game = ReflectionHelpers.getField(controller.get(), "game");
		Lander lander = game.getPlayerOnThisDevice().getLander();
		lander.setPositionInEditor(new Point2D(x, y));
		controller.start().postCreate(null).resume().visible();
		view = (GameView) controller.get().findViewById(R.id.view_game);
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, view.getWidth(), view.getHeight());
		return lander;
	}

	private void stop() {
		if (controller != null)
			controller.pause();	// stops the updater thread
		controller = null;
	}

	private int score() {
		return game.getPlayerOnThisDevice().getScore();
	}

	private void pickUp(Lander lander, float x, float y) throws Exception {
		final int nScore = score();
		lander.setPositionInEditor(new Point2D(x, y));
		tickUntil("picks up", () -> score() != nScore);
	}

	private void touch(int nAction, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, nAction, x, y, 0));
	}

	/** Waits for the updater thread's next tick and runs it on the main looper. */
	private static void tick() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 400 && looper.isIdle(); i++)
			Thread.sleep(5);
		looper.idle();
	}

	private static void tickUntil(String sWhat, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			tick();
		assertTrue("never " + sWhat, condition.getAsBoolean());
	}
}
