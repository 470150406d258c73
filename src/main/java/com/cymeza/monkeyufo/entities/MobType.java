/*
 * Supplies the sprite type for mobs: six states named by Mob.State.STR_NAMES, starting in FACING.
 */
package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.SpriteType;

public class MobType extends SpriteType
{
	public MobType() {}

	@Override
	protected int getNumStates() {
		return Mob.State.NUM_OF;
	}

	@Override
	protected int getDefaultState()
	{
		return Mob.State.FACING;
	}

	@Override
	protected String[] getAnimationsNames() {
		return Mob.State.STR_NAMES;
	}
}
