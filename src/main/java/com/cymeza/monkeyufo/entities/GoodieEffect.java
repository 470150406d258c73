package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;
import android.graphics.Canvas;

/**
 * Base of all goodie effects. GoodieType builds the subclasses from XML attributes and applies
 * them in the order they were declared.
 */
abstract public class GoodieEffect {

	/**
	 * Called once for each pick-up of the host goodie.
	 */
	abstract public void apply(Lander lander);
	
	/**
	 * Returns this effect's description in form "+400" or "SetVelocity".
	 */
	abstract public String getShortDescription(Resources r);

	/**
	 * If this effect displays some additional content, e.g. waypoint
	 * goodies, it renders it.
	 * 
	 * @param	canvas to render to.
	 * @param	hostGoodie this goodie. It can't be used as a sprite,
	 *			as its sprite position doesn't correspond to effect's
	 *			position.
	 * @param	nBackgroundColor will be used for choosing the right 
	 *			color for rendering additional content.
	 */
	public void render(Canvas canvas, Goodie hostGoodie, int nBackgroundColor) {
		// empty, no additional content on default
	}

	/**
	 * Returns id of the sound to play when this effect is picked up.
	 */
	abstract public int getSoundOnPickedUp();

}
