/*
 * A plain sprite with no behaviour of its own, tagged scenery_element and typed by
 * SceneryElementType.
 */
package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;

public class SceneryElement extends Sprite
{
	@Override
	protected Class<? extends SpriteType> getSpriteTypeClass() {
		return SceneryElementType.class;
	}
	
	@Override
	protected String getTag() {
		return "scenery_element";
	}
}
