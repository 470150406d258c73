/*
 * Changes the lander's fuel by a signed amount from the XML "increase" attribute and shows that
 * change as a floating fuel message at the lander's pivot.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.logic.FloatingScores;

import org.xml.sax.Attributes;

/**
 * Immediately adds specified amount of fuel to the lander. This amount
 * can be negative.
 */
class GoodieEffect_RestoreFuel extends GoodieEffect {
	/** how much to add to lander's fuel, units of fuel. */
	float fIncrease = 0;

	GoodieEffect_RestoreFuel(Attributes atts, GoodieType goodieType) {
		super();
		fIncrease = Float.valueOf(Utils.getAttribute(atts, "increase",
				getClass().getName(), goodieType.getName()));
	}

	@Override
	public void apply(Lander lander) {
		lander.changeFuelBy(fIncrease);
		
		// floating scores
		FloatingScores floatingScores = FloatingScores.getInstance();
		// The shown value is never negative, with the sign moved into the operator: -20 shows as
		// MINUS 20, and 0 shows as PLUS 0.
		if (fIncrease >= 0.0f)
			floatingScores.createMessage(
					FloatingScores.Icon.FUEL,
					FloatingScores.Operator.PLUS, fIncrease,
					lander.getPivotAbsPos());
		else
			floatingScores.createMessage(
					FloatingScores.Icon.FUEL,
					FloatingScores.Operator.MINUS, -fIncrease,
					lander.getPivotAbsPos());
	}

	@Override
	public String getShortDescription(Resources r) {
		// Positive amounts get " +" before them; negative ones carry their own minus sign, and no
		// space separates them from the label.
		return r.getString(R.string.STR_EFFECT_FUEL) +
				(fIncrease > 0 ? (" +" + Utils.printFloatNice(fIncrease)) : Utils.printFloatNice(fIncrease));
	}

	@Override
	public int getSoundOnPickedUp() {
		// An increase of exactly 0 plays the bad sound.
		return (fIncrease > 0) ? SFX.FUEL : SFX.BAD;
	}

}
