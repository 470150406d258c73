package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.Utils;

import org.xml.sax.Attributes;

/**
 * (De)boosts health.
 */
class GoodieEffect_HPPlus extends GoodieEffect {

	/** describes the amount by which to add/sub lander's hit points,
	 * also called life points or health, or health points. */
	int nHPChange = 0;

	GoodieEffect_HPPlus(Attributes atts, GoodieType goodieType) {
		super();
		// A non-numeric value throws NumberFormatException and aborts loading.
		nHPChange = Integer.valueOf(Utils.getAttribute(atts, "increase",
				getClass().getName(), goodieType.getName()));
	}

	@Override
	public void apply(Lander lander) {
		lander.changeHPBy(nHPChange);
	}

	@Override
	public String getShortDescription(Resources r) {
		// For example, 5 gives the label then " +5", while -5 is appended straight after the label
		// as "-5".
		return r.getString(R.string.STR_EFFECT_HP_CHANGE) +
				(nHPChange > 0 ? (" +" + nHPChange) : nHPChange);
	}

	@Override
	public int getSoundOnPickedUp() {
		// A zero change gets the second sound.
		return (nHPChange > 0) ? SFX.HEAL : SFX.DAMAGE;
	}

}
