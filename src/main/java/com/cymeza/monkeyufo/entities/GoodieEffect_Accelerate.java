/*
 * Scales the lander's velocity by a factor read from the XML "factor" attribute, and picks its
 * pickup sound by whether that factor speeds up or slows down.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.Utils;

import org.xml.sax.Attributes;

/**
 * Accelerates or decceleartes the lander according to its description.
 */
public class GoodieEffect_Accelerate extends GoodieEffect {
	/** either a slow-down or speed-up factor, 1.0 in the beginning. */
	float factor = 1.0f;

	GoodieEffect_Accelerate(Attributes atts, GoodieType goodieType) {
		super();
		factor = Float.valueOf(Utils.getAttribute(atts, "factor",
				getClass().getName(), goodieType.getName()));
	}

	@Override
	public void apply(Lander lander) {
		// Both components are scaled, so 0.5 halves the speed and keeps direction, while 2.0
		// doubles it.
		lander.velocity.scale(factor);
	}

	@Override
	public String getShortDescription(Resources r) {
		return r.getString(R.string.STR_EFFECT_ACCELERATE).replace(
				"$FACTOR", Utils.printFloatNice(factor));
	}

	@Override
	public int getSoundOnPickedUp() {
		// Only factors strictly above 1.0 count as speed-up; exactly 1.0 plays the slowdown sound.
		return (factor > 1.0f) ? SFX.ACCELERATE : SFX.SLOWDOWN;
	}

}
