package com.cymeza.monkeyufo.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.logic.Game;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rules of play under the jobs of GameActivity: collisions, goodie effects, buffs, engine physics,
 * tilt control and area effectors, on small levels loaded by Game and run by World.update.
 * Difficulty 2 throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private Game game;
	private Lander lander;
	private ShadowSoundPool sounds;

	@Before
	public void setUp() {
		Game.nGameDifficulty = 2;
		Game.fEnginePower = 1.0f;
		App.bUseAccelerometer = false;
		App.fGlobalScaling = 1.0f;
		GameAudio.bIsSoundOn = true;
		sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(GameAudio.class, "soundPool"));
	}

	@Test
	public void collisionsCostHPAtMostOncePer800ms() {
		World world = load("fuel_remaining='full'>",
				"<obstacle type='rock' x='100' y='100'/><mob type='bird' x='300' y='100'/>");
		Obstacle rock = world.obstacles.get(0);
		lander.setPosition(new Point2D(140, 150));
		assertTrue(lander.isCollidingWith(rock));

		// falling onto the rock: bounces up, pays 35 HP and 50 score, crash sound
		lander.setPosition(new Point2D(120, 100));
		lander.velocity.y = 3;
		world.update(50);
		assertTrue(lander.velocity.y < 0);
		assertEquals(65, lander.getHP());
		assertEquals(50, game.getPlayerOnThisDevice().getScore());
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_lander_crash));
		assertTrue(lander.isCollidingWith(rock));
		world.update(50);
		assertEquals(65, lander.getHP());

		// a hit bird dies, touches nothing more and is knocked upwards
		Mob bird = world.mobs.get(0);
		lander.setPosition(new Point2D(316, 115));
		world.update(50);
		assertEquals(Mob.State.DYING_FACING, bird.getState());
		assertFalse(bird.isCollidingWith(lander));
		float fBirdY = bird.getPivotAbsPos().y;
		world.update(50);
		assertTrue(bird.getPivotAbsPos().y < fBirdY);
		assertEquals(65, lander.getHP());
	}

	@Test
	public void goodieEffectsPickTheirSoundAndKeepHPAndFuelWithinLimits() throws Exception {
		// a goodie whose first effect hurts, and that overfills the tank
		File types = File.createTempFile("thorn", ".xml");
		Files.write(types.toPath(), ("<goodie_types><goodie_type name='thorn'>"
				+ "<animation name='idle' bitmap='goodie_rotten_fruit_idle'/>"
				+ "<animation name='being_picked_up' bitmap='goodie_picked' frames='2' looping='false' frame_duration='100'/>"
				+ "<effect_hp_plus increase='-30'/><effect_restore_fuel increase='500'/>"
				+ "</goodie_type></goodie_types>").getBytes());
		ResourcesManager.getInstance().loadCustomResourcesFrom(RuntimeEnvironment.getApplication(), types.getPath());
		World world = load("fuel_remaining='250' hp='95'>", "<goodie type='star' x='20' y='20'/>"
				+ "<goodie type='rotten_fruit' x='120' y='20'/><goodie type='thorn' x='220' y='20'/>"
				+ "<goodie type='potion' x='20' y='200'/><goodie type='banana' x='120' y='200'/>");

		pickUp(world, 20, 20);		// score x2, HP +20 up to 100
		assertEquals(200, game.getPlayerOnThisDevice().getScore());
		assertEquals(100, lander.getHP());
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_score_multiplier));

		pickUp(world, 120, 20);		// -50 x 0.7, then x 0.5; HP -20, fuel -20
		assertEquals(82, game.getPlayerOnThisDevice().getScore());
		assertEquals(80, lander.getHP());
		assertEquals(230, lander.getFuelRemaining(), 0.001);
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_bad));

		pickUp(world, 220, 20);
		assertEquals(50, lander.getHP());
		assertEquals(300, lander.getFuelRemaining(), 0);
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_damage));

		pickUp(world, 20, 200);		// the potion doubles score gains: the banana's 100 counts 200
		pickUp(world, 120, 200);
		assertEquals(282, game.getPlayerOnThisDevice().getScore());
		assertEquals(0, world.nNumLockingGoodies);
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_monkey_pick_up_locking));
		assertFalse(sounds.wasResourcePlayed(R.raw.sfx_score));
	}

	@Test
	public void buffsActOnlyWhileTheirTicksLast() {
		World world = load("fuel_remaining='250'>"
				+ "<lander_buff type='armor' icon='buff_armor' duration_ticks='3' defense_factor='0.5'/>"
				+ "<lander_buff type='fuel_saver' icon='buff_fuel_saver' duration_ticks='3' factor='0.5'/>"
				+ "<lander_buff type='thin_matter' icon='buff_thin_matter' duration_ticks='3'/>"
				+ "<lander_buff type='time_stop' icon='buff_time_stop' duration_ticks='3'/>",
				"<obstacle type='rock' x='184' y='60'/><mob type='bird' x='20' y='300'>"
				+ "<movement_pattern><waypoint x='120' y='300' speed='1'/></movement_pattern></mob>");
		Mob bird = world.mobs.get(0);
		lander.getEngines()[0].setPower(1);

		// no ticks while the lander is appearing
		lander.setState(Lander.State.APPEARING);
		world.update(50);
		assertEquals(3, lander.buffs.get(0).nRemainingTicks);
		lander.setState(Lander.State.IDLE);

		world.update(50);
		assertEquals(250 - 0.8f * 0.5f, lander.getFuelRemaining(), 0.0001);	// fuel saver
		assertEquals(100, lander.getHP());				// thin matter: through the rock
		assertEquals(20, bird.getPivotAbsPos().x, 0);	// time stop
		lander.changeHPBy(-20);							// armor halves losses only
		assertEquals(90, lander.getHP());
		lander.changeHPBy(5);
		assertEquals(95, lander.getHP());

		world.update(50);
		world.update(50);
		assertTrue(lander.buffs.isEmpty());

		float fFuel = lander.getFuelRemaining();
		world.update(50);
		assertEquals(fFuel - 0.8f, lander.getFuelRemaining(), 0.0001);
		assertEquals(95 - 35, lander.getHP());
		world.update(50);	// the bird sets off on its second tick
		assertTrue(bird.getPivotAbsPos().x > 20);
	}

	@Test
	public void engineThrustMeetsMassGravityInertiaAndFrictionEachTick() {
		// falling at 2 with the up engine full on: inertia 0.8 as thrust opposes the fall,
		// thrust 0.25 / mass 1, gravity 0.1, friction x 0.99; fuel 1 x 0.8
		World world = load("fuel_remaining='full' speed_y='2'>", "");
		lander.getEngines()[0].setPower(1);
		world.update(50);
		assertEquals((2 * 0.8f - 0.25f + 0.1f) * 0.99f, lander.velocity.y, 0.0001);
		assertEquals(100 + lander.velocity.y, lander.getPivotAbsPos().y, 0.0001);
		assertEquals(0, lander.velocity.x, 0);
		assertEquals(299.2f, lander.getFuelRemaining(), 0.0001);

		// double mass halves the thrust, gravity x 0.5
		world = load("fuel_remaining='full' speed_y='2'>"
				+ "<lander_buff type='mass_mult' icon='buff_mass_mult' duration_ticks='9' factor='2'/>"
				+ "<lander_buff type='gravity_mult' icon='buff_gravity_mult' duration_ticks='9' factor='0.5'/>", "");
		lander.getEngines()[0].setPower(1);
		world.update(50);
		assertEquals((2 * 0.8f - 0.125f + 0.05f) * 0.99f, lander.velocity.y, 0.0001);

		// the last drop of fuel stops the engines before they push
		world = load("fuel_remaining='0.5' speed_y='2'>", "");
		lander.getEngines()[0].setPower(1);
		world.update(50);
		assertEquals(0, lander.getFuelRemaining(), 0);
		assertEquals(0, lander.getEngines()[0].getPower(), 0);
		assertEquals((2 + 0.1f) * 0.99f, lander.velocity.y, 0.0001);
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_engine_no_fuel));
	}

	@Test
	public void tiltPowersEachEngineAlongItsFacingPastADeadZone() {
		load("fuel_remaining='full'>", "");
		Game.fZeroDeviceTiltX = 0;
		Game.fZeroDeviceTiltY = 6;
		Game.fEnginePower = 0.5f;
		JetEngine[] engines = lander.getEngines();	// exhausts down, right, left
		// reading (2, 10): tilt (0.5, -1) x power 0.5
		game.onDeviceTilted(2, 10);
		assertEquals(0, engines[0].getPower(), 0);
		assertEquals(0.25f, engines[1].getPower(), 0.0001);
		assertEquals(0, engines[2].getPower(), 0);
		assertEquals(0, engines[0].getControlButton().getState());	// released: tilted away
		// under 0.5 from the zero on both axes: nothing
		game.onDeviceTilted(0.4f, 6.4f);
		assertEquals(0, engines[1].getPower(), 0);
	}

	@Test
	public void areaEffectorsPushByKindOnlyWithinTheirRadius() {
		World world = load("fuel_remaining='full'>", "<area_effector type='Magnet' x='0' y='0'/>"
				+ "<area_effector type='Fan' x='0' y='200'/><area_effector type='Wind' x='200' y='0'/>");
		AreaEffector magnet = world.areaEffectors.get(0), fan = world.areaEffectors.get(1), wind = world.areaEffectors.get(2);

		// centre (20, 20), radius 120: lander centre 121 away, then (60, 80) away
		lander.setPositionInEditor(new Point2D(20, 157));
		magnet.update(50, world);
		assertEquals(0, lander.velocity.getLength(), 0);
		assertFalse(sounds.wasResourcePlayed(R.raw.sfx_magnet));
		lander.setPositionInEditor(new Point2D(80, 116));
		magnet.update(50, world);
		assertEquals(-0.036f, lander.velocity.x, 0.0001);
		assertEquals(-0.048f, lander.velocity.y, 0.0001);
		magnet.update(50, world);
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.sfx_magnet).size());	// on entering only

		lander.setPositionInEditor(new Point2D(80, 316));	// (60, 80) from the fan's centre
		fan.update(50, world);
		assertEquals(0.042f, lander.velocity.x, 0.0001);
		assertEquals(0.056f, lander.velocity.y, 0.0001);
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_fan));

		lander.setPositionInEditor(new Point2D(260, 66));	// the wind blows along +x
		wind.update(50, world);
		assertEquals(0.05f, lander.velocity.x, 0.0001);
		assertEquals(0, lander.velocity.y, 0);
		assertTrue(sounds.wasResourcePlayed(R.raw.sfx_wind));
	}

	/** Loads a 400 x 400 level with the monkey at (200, 100), past its appearing delay. */
	private World load(String sLander, String sContents) {
		String sXml = "<savegame level_name='t' level_author='t' creation_date='0' score_for_bronze='1'"
				+ " score_for_silver='2' score_for_gold='3'><player name='p' score='100'/>"
				+ "<world name='t' width='400' height='400'><lander type='monkey' x='200' y='100'"
				+ " spawn_point_x='200' spawn_point_y='100' speed_x='0' " + (sLander.contains("speed_y") ? "" : "speed_y='0' ")
				+ sLander + "</lander><landing_platform type='platform_metallic' x='300' y='380'/>"
				+ sContents + "</world></savegame>";
		game = new Game(new ByteArrayInputStream(sXml.getBytes()));
		World world = ReflectionHelpers.getField(game, "world");
		lander = world.getLander();
		lander.setState(Lander.State.IDLE);
		return world;
	}

	/** Puts the lander, at rest, over the 24 x 24 goodie at (x, y) and runs one tick. */
	private void pickUp(World world, float x, float y) {
		lander.setPositionInEditor(new Point2D(x + 12, y + 20));
		world.update(50);
	}
}
