package com.cymeza.monkeyufo.logic;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.engine.physics.Vector2D;

public interface Constants
{
	float MIN_TILT_ANGLE_TO_DETECT = 0.5f;
	float AIR_FRICTION = 0.01f;
	float BOUNCE_DAMPING_FACTOR = 0.2f;
	/// Milliseconds after any collision which player cannot be (again)collided (for his grace)
	long MSEC_GRACE_PERIOD_BTW_COLLISIONS = 800;
	float LANDER_SLOWDOWN_PER_UPDATE_OUTSIDE_WORLD = 0.8f;
	
	boolean IS_WORLD_BORDER_DEADLY = false;
	
	String DIR_ON_SD_CARD = "/MonkeyUFO";
	String SUBDIR_MUSIC = "/music";
	
	int COLOR_BG = 0xff49527b;
	int COLOR_BG_OUTSIDE = 0xff292f46;
	
	int DEFAULT_MSEC_BTW_UPDATES = 50;
	int FULL_HP = 100;
	/**
	 * Floor that Player.addScore and Player.multiplyScore apply to the score.
	 */
	int MIN_POSSIBLE_SCORE = -1000000;
	int NUM_LEVELS_AVAILABLE_AFTER_LAST_COMPLETED = 2;
	float FUEL_FOR_FULL_POWER_PER_TICK = 1;
	float FUEL_CONSUMPTION_COEFF_AT_ACCELEROMETER_CONTROL = 0.8f;
	
	float MAX_X_SPEED_FOR_IDLE_LANDER_ANIMATION = 2;

    /// Count of pixels for some "reserved" border around world to avoid stupid mistakes with wrong data in levels
    int RESERVED_FRAME_AROUND_WORLD = 10;
	
	/// Reserved space at bottom of screen from which player cannot see anything (excluding control buttons)
	int RESERVED_SPACE_AT_SCREEN_BOTTOM = 160;

	/// Initial thrust which a mob has immediately after collision with lander
	Vector2D MOB_DYING_INITIAL_UPWARDS_THRUST = new Vector2D(1.0f, -5.0f);
	
	/**
	 * Each update this is added to a velocity. The dying-fall force is four times the normal one,
	 * so dying mobs drop faster.
	 */
	Vector2D GRAVITATION_FORCE = new Vector2D(0, 0.1f);
	Vector2D GRAVITATION_FORCE_FOR_DYING_FALL = new Vector2D(0, 0.4f);

	/// When lander is above ground beacon, and is closer than this number of pixels, this beacon should play appearance animation
	float SHOW_PLATFORM_ANIMATION_WHEN_LANDER_AT_DISTANCE = 80;
	
	int MSEC_WAIT_LANDER_APPEARING = 1500;
	
	/**
	 * Arrays in these nested interfaces are indexed by the int codes. Each array needs NUM_OF
	 * entries in code order.
	 */
	public interface AllowedControlsMode
	{
		int ALL = 0;
		int BUTTONS_ONLY = 1;
		int TILT_ONLY = 2;
		int NUM_OF = 3;
		
		String[] STR = {
			"all", "buttons_only", "tilt_only"
		};
		
		int[] LOCALIZED_NAME = {
			R.string.STR_ALLOWED_CONTROLS_MODE_ALL,
			R.string.STR_ALLOWED_CONTROLS_MODE_BUTTONS_ONLY,
			R.string.STR_ALLOWED_CONTROLS_MODE_TILT_ONLY
		};
	};
	
	public interface MusicStyle
	{
		int SPACE = 0;
		int DAY = 1;
		int EVENING = 2;
		int NIGHT = 3;
		int MORNING = 4;
		int MAIN_THEME = 5;
		int EDITOR = 6;
        int NUM_OF = 7;
		
		String[] STR = {
			"space", "day", "evening", "night", "morning", "main_theme", "editor"
		};
		
		int[] LOCALIZED_NAME = {
			R.string.STR_MUSIC_THEME_SPACE,
			R.string.STR_MUSIC_THEME_DAY,
			R.string.STR_MUSIC_THEME_EVENING,
			R.string.STR_MUSIC_THEME_NIGHT,
			R.string.STR_MUSIC_THEME_MORNING,
			R.string.STR_MUSIC_THEME_MAIN,
			R.string.STR_MUSIC_THEME_EDITOR
		};
		
		/**
		 * One row per MusicStyle code. EDITOR's row is empty, so it has no track to choose.
		 */
		String[][] TRACKS = {
			/* SPACE */ {"349908_SOUNDDOGS__sc.mp3"}, /* DAY */ {"310627_SOUNDDOGS__ba.mp3"},
			/* EVENING */ {"228967_SOUNDDOGS__ba.mp3"}, /* NIGHT */ {"229523_SOUNDDOGS__ba.mp3"},
			/* MORNING */ {"228985_SOUNDDOGS__ba.mp3"}, /* MAIN_THEME */ {"monkeypop_1_1.mp4"},
			/* EDITOR */ {}
		};
	}
	
	/// Every level can be in one of these states (it is player-dependent)
	public interface LevelStatus 
	{	/// Level not yet available to player
		int LOCKED = 0;	
		/// Level is available for player to play
		int AVAILABLE = 1;
		/// Level is completed by player
		int COMPLETED = 2;
		int NUM_OF = 3;
		
		String PREFS_KEY = "LEVEL_STATUS"; 
		
		String[] STR = {"locked", "available", "completed"};
	}
	
	public interface LevelAward
	{
		int NONE = 0;
		int BRONZE = 1;
		int SILVER = 2;
		int GOLD = 3;
		int NUM_OF = 4;
		
		int[] IMAGE = {R.drawable.level_completed, R.drawable.award_bronze, R.drawable.award_silver, R.drawable.award_gold};
		int[] SMALL_IMAGE = {R.drawable.small_award_bronze, R.drawable.small_award_bronze, R.drawable.small_award_silver, R.drawable.small_award_gold};
		/**
		 * The NONE entry is 0, which is never a valid Android resource ID, so there is no name to
		 * look up.
		 */
		int[] LOCALIZED_NAME = {0, R.string.STR_AWARD_BRONZE, R.string.STR_AWARD_SILVER, R.string.STR_AWARD_GOLD};
		
		String PREFS_KEY = "LEVEL_AWARD"; 
		
		String[] STR = {"none", "bronze", "silver", "gold"};
		
	}
	
	/// Game difficulty levels and their per-difficulty parameters
	public interface GameDifficulty 
	{	
		/**
		 * -1 lies outside 0..NUM_OF-1, so it must never index the per-difficulty arrays.
		 */
		int ANY_DIFFICULTY_ALLOWED = -1;
		int EASY = 0;
		int MEDIUM = 1;
		int HARD = 2;
		int IMPOSSIBLE = 3;
		int NUM_OF = 4;

		String[] STR = {"easy", "medium", "hard", "impossible"};
		
		int[] IMG = {R.drawable.difficulty_medium, R.drawable.difficulty_hard, R.drawable.difficulty_very_hard, R.drawable.difficulty_impossible};

		/**
		 * One entry per difficulty, indexed EASY to IMPOSSIBLE. For example, a collision on HARD
		 * costs 50 score and 35 HP.
		 */
		float[] FUEL_CONSUMPTION_FACTOR = {0.3f, 0.5f, 0.8f, 1.0f};
		int[] PENALTY_SCORE_FOR_COLLISION = {1, 10, 50, 500};
		int[] PENALTY_HP_FOR_COLLISION = {1, 10, 35, 100};
		float[] MAX_SAFE_LANDING_SPEED = {7.0f, 5.0f, 4.0f, 3.0f};
		float[] PENALTY_SCORE_FOR_FAST_LANDING_PER_UNIT_SPEED = {1.0f, 30.0f, 50.0f, 100.0f};
		float[] PENALTY_HP_FOR_FAST_LANDING_PER_UNIT_SPEED = {1.0f, 20.0f, 30.0f, 100.0f};
		float[] BAD_GOODIES_PENALTY_FACTOR = {0.2f, 0.5f, 0.7f, 1.0f};
		float[] UFO_INERTION = {0.4f, 0.6f, 0.8f, 1.0f};
	}
}
