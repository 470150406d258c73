/*
 * Lists every sound effect as an index from 0 to 35, and pairs each index with a raw resource id
 * in RES_ID and a name in STR at the same position. The three sets are parallel, so one index
 * selects both the resource and its name. SFXUtils relies on this when it turns a name into an
 * index by searching STR up to NUM_OF. Adding a sound therefore needs a new constant, an entry at
 * the matching position in both arrays, and a larger NUM_OF.
 */
package com.cymeza.monkeyufo;

public interface SFX {
	//DO NOT CHANGE - the order is important
	//that is, it must match the order in RES_ID and STR
	static final int NUM_OF =							36;
	
    /**
     * Each value is a position in RES_ID and STR. For example, LANDER_CRASH is 3, which selects
     * R.raw.sfx_lander_crash and "sfx_lander_crash".
     */
    static final int BUTTON_CLICK = 						0;
    static final int PLATFORM_APPEARING = 					1;
    static final int LANDER_LANDS =							2;
    static final int LANDER_CRASH =							3;
    static final int LEVEL_START =							4;
    static final int LEVEL_WON =							5;
    static final int LEVEL_LOST =							6;
    static final int ENGINE_WORKING =						7;
    static final int ENGINE_NO_FUEL =						8;
    static final int SCORE =								9;
    static final int SCORE_MULTIPLIER =						10;
    static final int SCORE_DIVISOR =						11;
    static final int FUEL =								12;
    static final int HEAL =								13;
    static final int DAMAGE =								14;
    static final int PUT_EFFECT =							15;
    static final int TRIGGER =								16;
    static final int ACCELERATE =							17;
    static final int SLOWDOWN =							18;
    static final int TELEPORT =							19;
    static final int MAGNET =								20;
    static final int FAN =									21;
    static final int WIND =								22;    
    static final int BAD =								23;
    
    /**
     * The character sounds come in pairs, with pickup-locking at an even index and victory at the
     * next odd index. Monkey uses 24 and 25, and elephant uses 34 and 35.
     */
    static final int MONKEY_PICKUP_LOCKING =				24;
    static final int MONKEY_VICTORY =						25;
    static final int HEDGEHOG_PICKUP_LOCKING =				26;
    static final int HEDGEHOG_VICTORY =						27;
    static final int TEDDY_BEAR_PICKUP_LOCKING =			28;
    static final int TEDDY_BEAR_VICTORY =					29;
    static final int PANDA_PICKUP_LOCKING =					30;
    static final int PANDA_VICTORY =						31;
    static final int COW_PICKUP_LOCKING =					32;
    static final int COW_VICTORY =							33;
    static final int ELEPHANT_PICKUP_LOCKING =				34;
    /**
     * This is the last index, so NUM_OF (36) is this value plus one. Both arrays hold exactly 36
     * entries to match.
     */
    static final int ELEPHANT_VICTORY =						35;
    
    
    //DO NOT CHANGE - the order is important
    //and it must match the order in SFX
	static final int RES_ID[] = {R.raw.sfx_button_click, R.raw.sfx_platform_appearing, R.raw.sfx_lander_lands,
		R.raw.sfx_lander_crash, R.raw.sfx_level_start, R.raw.sfx_level_won, R.raw.sfx_level_lost,
		R.raw.sfx_engine_working, R.raw.sfx_engine_no_fuel, R.raw.sfx_score, R.raw.sfx_score_multiplier,
		R.raw.sfx_score_divisor, R.raw.sfx_fuel, R.raw.sfx_heal, R.raw.sfx_damage, R.raw.sfx_put_effect,
		R.raw.sfx_trigger, R.raw.sfx_accelerate, R.raw.sfx_slowdown, R.raw.sfx_teleport,
		R.raw.sfx_magnet, R.raw.sfx_fan, R.raw.sfx_wind, R.raw.sfx_bad,
		R.raw.sfx_monkey_pick_up_locking, R.raw.sfx_monkey_victory,
		R.raw.sfx_hedgehog_pick_up_locking, R.raw.sfx_hedgehog_victory,
		R.raw.sfx_teddy_bear_pick_up_locking, R.raw.sfx_teddy_bear_victory,
		R.raw.sfx_panda_pick_up_locking, R.raw.sfx_panda_victory,
		R.raw.sfx_cow_pick_up_locking, R.raw.sfx_cow_victory,
		R.raw.sfx_elephant_pick_up_locking, R.raw.sfx_elephant_victory
	};
	
	//STR MUST REFLECT RES_ID CHANGES
	static final String STR[] = {"sfx_button_click", "sfx_platform_appearing", "sfx_lander_lands",
		"sfx_lander_crash", "sfx_level_start", "sfx_level_won", "sfx_level_lost",
		"sfx_engine_working", "sfx_engine_no_fuel", "sfx_score", "sfx_score_multiplier",
		"sfx_score_divisor", "sfx_fuel", "sfx_heal", "sfx_damage", "sfx_put_effect",
		"sfx_trigger", "sfx_accelerate", "sfx_slowdown", "sfx_teleport",
		"sfx_magnet", "sfx_fan", "sfx_wind", "sfx_bad",
		"sfx_monkey_pick_up_locking", "sfx_monkey_victory",
		"sfx_hedgehog_pick_up_locking", "sfx_hedgehog_victory",
		"sfx_teddy_bear_pick_up_locking", "sfx_teddy_bear_victory",
		"sfx_panda_pick_up_locking", "sfx_panda_victory",
		"sfx_cow_pick_up_locking", "sfx_cow_victory",
		"sfx_elephant_pick_up_locking", "sfx_elephant_victory"
	};
}
