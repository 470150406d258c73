/*
 * Replaces the lander's velocity outright with a fixed vector read from the XML "x" and "y"
 * attributes, whatever speed and direction it had before pickup.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.physics.Vector2D;

import org.xml.sax.Attributes;

/**
 * Sets lander's velocity to a given value. Describable by XML.
 */
public class GoodieEffect_SetVelocity extends GoodieEffect {
	Vector2D velocity;

	GoodieEffect_SetVelocity(Attributes atts, GoodieType goodieType) {
		super();
		float x = Float.valueOf(Utils.getAttribute(atts, "x",
				getClass().getName(), goodieType.getName()));
		float y = Float.valueOf(Utils.getAttribute(atts, "y",
				getClass().getName(), goodieType.getName()));
		// A non-numeric attribute makes Float.valueOf throw NumberFormatException while the goodie
		// type loads.
		velocity = new Vector2D(x, y);
	}

	@Override
	public void apply(Lander lander) {
		// Values are written into the lander's own vector, so this effect's stored vector is
		// reused for every pickup.
		lander.velocity.copyFrom(velocity);
	}

	@Override
	public String getShortDescription(Resources r) {
		return r.getString(R.string.STR_EFFECT_SET_VELOCITY).replace(
				"$VELOCITY", velocity.toString());
	}

	@Override
	public int getSoundOnPickedUp() {
		return SFX.TRIGGER;
	}

}
