package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.logic.FloatingScores;

import org.xml.sax.Attributes;

/**
 * Multiplies player's score. Note that factor is a floating point number
 * between 0 and something little.
 */
class GoodieEffect_ScoreMult extends GoodieEffect {

	/** factor to multiply score by. */
	float fFactor; 

	/**
	 * Immediately multiplies player's score by the factor.
	 */
	@Override
	public void apply(Lander lander) {
		lander.owner.multiplyScore(fFactor);

		// floating scores
		FloatingScores floatingScores = FloatingScores.getInstance();
		// This only runs with assertions enabled, so otherwise negative factors pass through
		// unchecked.
		assert fFactor >= 0.0f;
		// Factors above 1 or exactly 0 show the factor itself. Factors between 0 and 1 show their
		// reciprocal, so 0.25 is shown as 4. A factor of 1.0 also takes the reciprocal branch.
		if (fFactor > 1.0f || fFactor == 0.0f)
			floatingScores.createMessage(
					FloatingScores.Icon.NONE,
					FloatingScores.Operator.MULTIPLY, fFactor,
					lander.getPivotAbsPos());
		else
			if (fFactor > 0.0f)
				floatingScores.createMessage(
						FloatingScores.Icon.NONE,
						FloatingScores.Operator.DIVIDE, 
						1.0f / fFactor,
						lander.getPivotAbsPos());
	}

	GoodieEffect_ScoreMult(Attributes atts, GoodieType goodieType) {
		super();
		fFactor = Float.valueOf(Utils.getAttribute(atts, "factor",
				getClass().getName(), goodieType.getName()));
	}

	@Override
	public String getShortDescription(Resources r) {
		return r.getString(R.string.STR_EFFECT_SCORE) + " x " + Utils.printFloatNice(fFactor);
	}

	@Override
	public int getSoundOnPickedUp() {
		// A factor of exactly 1.0 gets the second sound.
		return (fFactor > 1.0f) ? SFX.SCORE_MULTIPLIER : SFX.SCORE_DIVISOR;
	}

}
