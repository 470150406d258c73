/*
 * Adds a signed amount from the XML "increase" attribute to the lander owner's score, scaling
 * penalties by game difficulty and every amount by the lander's score-gain buffs, then shows the
 * result as floating text.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.FloatingScores;
import com.cymeza.monkeyufo.logic.Game;

import org.xml.sax.Attributes;

/**
 * Immediately adds specified amount of score to player's score.
 * This amount can be negative.
 */
class GoodieEffect_ScorePlus extends GoodieEffect {
	/** by how much to increase player's score. */
	int nIncrease = 0;

	GoodieEffect_ScorePlus(Attributes atts, GoodieType goodieType) {
		super();
		nIncrease = Integer.valueOf(Utils.getAttribute(atts, "increase",
				getClass().getName(), goodieType.getName()));
	}

	@Override
	public void apply(Lander lander) {
		// Trace: an increase of -100 with a penalty factor of 1.5 and one score-gain buff of 2.0
		// gives -100 × 1.5 × 2.0 = -300.
		float fRealIncrease = nIncrease;
		
		// penalty of "bad" goodies is scaled by game difficulty
		if (nIncrease < 0)
			fRealIncrease *= Constants.GameDifficulty.BAD_GOODIES_PENALTY_FACTOR[Game.nGameDifficulty];
		
		// applying buffs
		for (LanderBuff buff : lander.buffs) {
			// Several score-gain buffs multiply together, and they scale gains and penalties
			// alike.
			if (buff instanceof LanderBuff_ScoreGainMult) {
				LanderBuff_ScoreGainMult scoreGainMultBuff = (LanderBuff_ScoreGainMult) buff;
				fRealIncrease *= scoreGainMultBuff.factor;
			}
		}
		
		// The cast truncates toward zero, so 33.7 becomes 33 and -33.7 becomes -33.
		int nRealIncrease = (int) fRealIncrease;
		lander.owner.addScore(nRealIncrease);

		// creating floating scores message
		FloatingScores floatingScores = FloatingScores.getInstance();
		if (nRealIncrease >= 0)
			floatingScores.createMessage(FloatingScores.Icon.NONE,
					FloatingScores.Operator.PLUS, nRealIncrease,
					lander.getPivotAbsPos());
		else
			floatingScores.createMessage(FloatingScores.Icon.NONE,
					FloatingScores.Operator.MINUS, -nRealIncrease,
					lander.getPivotAbsPos());
	}

	@Override
	public String getShortDescription(Resources r) {
		// Shows the configured amount, not the difficulty- and buff-scaled one that apply adds.
		return r.getString(R.string.STR_EFFECT_SCORE) +
				(nIncrease > 0 ? (" +" + nIncrease) : (" " + nIncrease));
	}

	@Override
	public int getSoundOnPickedUp() {
		return (nIncrease > 0) ? SFX.SCORE : SFX.BAD;
	}

}
