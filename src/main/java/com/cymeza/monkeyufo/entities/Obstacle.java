/*
 * A plain sprite with no behaviour of its own, tagged "obstacle" and typed by ObstacleType.
 */
package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;

public class Obstacle extends Sprite
{
	@Override
	protected Class<? extends SpriteType> getSpriteTypeClass() {
		return ObstacleType.class;
	}
	
	@Override
	protected String getTag() {
		return "obstacle";
	}
}
