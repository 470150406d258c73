/*
 * A plain sprite with no behaviour of its own, tagged wallpaper and typed by WallpaperType.
 */
package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;

public class Wallpaper extends Sprite
{
	@Override
	protected Class<? extends SpriteType> getSpriteTypeClass() {
		return WallpaperType.class;
	}
	
	@Override
	protected String getTag() {
		return "wallpaper";
	}
}
