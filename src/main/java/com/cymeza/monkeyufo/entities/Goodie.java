package com.cymeza.monkeyufo.entities;

import android.graphics.Canvas;

import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;

/**
 * A pickable sprite whose effects come from its GoodieType; it is marked dead once its pick-up
 * animation finishes.
 */
public class Goodie extends Sprite {
	
	/**
	 * The constants index STR_NAMES, so the order of the names must match the values, and NUM_OF
	 * must equal their count.
	 */
	public interface State {
		int IDLE				= 0;
		int BEING_PICKED_UP		= 1;
		
		int NUM_OF				= 2;
		
		String[] STR_NAMES = new String[] {
				"idle",
				"being_picked_up",
		};
	}

	boolean bIsDead;

	/**
	 * Applies all effects of this goodie to the lander and plays
	 * the pick-up sound.
	 * 
	 * @param	lander that picked up this goodie.
	 */
	public void onPickedBy(Lander lander) {
		for (GoodieEffect effect : ((GoodieType) type).effects)
			effect.apply(lander);
		
		setState(State.BEING_PICKED_UP);
		
		// A goodie that unlocks the lander's platform plays the lander type's locking sound
		// instead of the goodie's own sound.
		if (lander.shouldGoodieUnlockPlatformForIt(this)) {
			GameAudio.playSound(((LanderType) lander.getType()).nSfxPickUpLocking);
		} else {
			GameAudio.playSound(((GoodieType) type).getSoundOnPickedUp());
		}
	}

	@Override
	protected void onAnimationComplete() {
		// Only the end of the pick-up animation sets bIsDead; the idle animation ending leaves the
		// goodie alive.
		switch (nState) {
			case State.BEING_PICKED_UP:
				bIsDead = true;
				break;
			default:
				break;
		}
	}

	@Override
	protected Class<? extends SpriteType> getSpriteTypeClass() {
		return GoodieType.class;
	}

	@Override
	protected String getTag() {
		return "goodie";
	}
	
	/**
	 * Renders all its effects at their appropriate positions.
	 * 
	 * @param	canvas to render to.
	 * @param	nBgColor background color (for choosing the right drawing color).
	 */
	public void renderEffects(Canvas canvas, int nBgColor) {
		// A null canvas draws nothing.
		if (null != canvas) {
			for (GoodieEffect effect : ((GoodieType) type).effects) {
				effect.render(canvas, this, nBgColor);
			}
		}
	}

}
