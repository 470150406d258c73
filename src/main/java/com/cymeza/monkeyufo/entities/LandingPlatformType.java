/*
 * Supplies the sprite type for landing platforms: the state count and animation names come from
 * LandingPlatform.State, and new platforms start INVISIBLE.
 */
package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.SpriteType;

public class LandingPlatformType extends SpriteType
{
	public LandingPlatformType() {}

	@Override
	protected int getNumStates() {
		return LandingPlatform.State.NUM_OF;
	}

	@Override
	protected int getDefaultState()
	{
		return LandingPlatform.State.INVISIBLE;
	}

	@Override
	protected String[] getAnimationsNames() {
		return LandingPlatform.State.STR_NAMES;
	}
}
