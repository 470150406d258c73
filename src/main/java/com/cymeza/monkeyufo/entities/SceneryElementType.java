/*
 * Sprite type for scenery elements, using the SpriteType defaults unchanged.
 */
package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.SpriteType;

public class SceneryElementType extends SpriteType
{
	public SceneryElementType() {
		super();
	}
}
