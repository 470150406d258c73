/*
 * Describes a kind of goodie: its animation states and an ordered array of effects built from
 * child XML tags during resource loading. onXMLElementStarted creates one effect per recognized
 * tag and appends it, and onXMLElementEnded clears the pending effect. verifyContents then rejects
 * a type without effects. Goodies read the array to apply and render effects; descriptions,
 * tooltips and the pickup sound are derived from it, the sound from its first entry. Which goodie
 * unlocks a platform is decided by loaded lander types, found through the resources manager.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.XMLSerializable;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Goodies:
 * - increase score.
 * - slow-down lander
 * - speed-up lander
 * - give free fuel
 * ...
 */
public class GoodieType extends SpriteType {

	/**
	 * Starts empty and grows by one per parsed effect tag in XML order; the first entry chooses
	 * the pickup sound.
	 */
	GoodieEffect[] effects = new GoodieEffect[] { };

	/**
	 * Animation names are indexed by the Goodie state constants, matching getNumStates and
	 * getDefaultState below.
	 */
	@Override
	protected String[] getAnimationsNames() {
		return Goodie.State.STR_NAMES;
	}

	/**
	 * Reallocates with length plus one and appends at the end, so lengths go 0, 1, 2 as tags
	 * arrive and XML order is kept.
	 */
	private void addEffect(GoodieEffect effect) {
		GoodieEffect[] newArray = new GoodieEffect[effects.length + 1];
		System.arraycopy(effects, 0, newArray, 0, effects.length);
		newArray[newArray.length - 1] = effect;
		effects = newArray;
	}

	@Override
	public void initialize(Attributes atts) {
		super.initialize(atts);
	}

	/**
	 * Non-null only between an effect tag's start and its end; it lets nested effect tags be
	 * rejected and tells the end handler whose tag is closing.
	 */
	private GoodieEffect parsedEffect = null;

	@Override
	public void onXMLElementStarted(String localName, Attributes atts) {
		// Each branch refuses to open an effect while another is still open, so effect tags cannot
		// nest.
		if (localName.equals("effect_score_plus")) {
			if (null != parsedEffect) throw new RuntimeException("Unexpected nested tag 'effect_score_plus' in "
					+ getClass().getName() + " " + getName());
			parsedEffect = new GoodieEffect_ScorePlus(atts, this);
			addEffect(parsedEffect);
		} else
		if (localName.equals("effect_score_mult")) {
			if (null != parsedEffect) throw new RuntimeException("Unexpected nested tag 'effect_score_mult' in "
					+ getClass().getName() + " " + getName());
			parsedEffect = new GoodieEffect_ScoreMult(atts, this);
			addEffect(parsedEffect);
		} else
		if (localName.equals("effect_restore_fuel")) {
			if (null != parsedEffect) throw new RuntimeException("Unexpected nested tag 'effect_restore_fuel' in "
					+ getClass().getName() + " " + getName());
			parsedEffect = new GoodieEffect_RestoreFuel(atts, this);
			addEffect(parsedEffect);
		} else
		if (localName.equals("effect_hp_plus")) {
			if (null != parsedEffect) throw new RuntimeException("Unexpected nested tag 'effect_hp_plus' in "
					+ getClass().getName() + " " + getName());
			parsedEffect = new GoodieEffect_HPPlus(atts, this);
			addEffect(parsedEffect);
		} else
		if (localName.equals("effect_set_velocity")) {
			if (null != parsedEffect) throw new RuntimeException("Unexpected nested tag 'effect_set_velocity' in "
					+ getClass().getName() + " " + getName());
			parsedEffect = new GoodieEffect_SetVelocity(atts, this);
			addEffect(parsedEffect);
		} else
		if (localName.equals("effect_boost_speed")) {
			if (null != parsedEffect) throw new RuntimeException("Unexpected nested tag 'effect_boost_speed' in "
					+ getClass().getName() + " " + getName());
			parsedEffect = new GoodieEffect_Accelerate(atts, this);
			addEffect(parsedEffect);
		} else
		if (localName.equals("effect_teleport")) {
			if (null != parsedEffect) throw new RuntimeException("Unexpected nested tag 'effect_teleport' in "
					+ getClass().getName() + " " + getName());
			parsedEffect = new GoodieEffect_Teleport(atts, this);
			addEffect(parsedEffect);
		} else
		if (localName.equals("effect_put_buff")) {
			if (null != parsedEffect) throw new RuntimeException("Unexpected nested tag 'effect_put_buff' in "
					+ getClass().getName() + " " + getName());
			parsedEffect = new GoodieEffect_PutLanderBuff(atts, this);
			addEffect(parsedEffect);
		} else {
			// not one of the handled tags - checking whether parent super-class should handle it
			super.onXMLElementStarted(localName, atts);
		}
	}

	@Override
	public void onXMLElementEnded(String localName) {
		// With no effect open, the end tag belongs to the superclass; with one open, it must be an
		// effect tag name.
		if (null == parsedEffect) {
			// not one of our handled tags
			super.onXMLElementEnded(localName);
		} else {
			// one of our handled tags
			if (!(localName.equals("effect_score_plus")
					|| localName.equals("effect_score_mult")
					|| localName.equals("effect_restore_fuel")
					|| localName.equals("effect_add_life")
					|| localName.equals("effect_hp_plus")
					|| localName.equals("effect_set_velocity")
					|| localName.equals("effect_boost_speed")
					|| localName.equals("effect_teleport")
					|| localName.equals("effect_put_buff")
					))
				throw new RuntimeException("Unexpected closing tag " + localName);
			// Clearing lets the next sibling effect tag start.
			parsedEffect = null;
		}
	}

	@Override
	protected int getDefaultState() {
		return Goodie.State.IDLE;
	}

	@Override
	protected int getNumStates() {
		return Goodie.State.NUM_OF;
	}

	@Override
	public void verifyContents() {
		super.verifyContents();

		// Loading fails for a type with no effect tags.
		if (effects.length < 1)
			throw new RuntimeException("Goodie type '" + getName() + "' doesn't have any effects");
	}

	/**
	 * Joins each effect's description with "; ", then appends the locked-platform notice listing
	 * lander types, e.g. two effects and one lander L give "A; B; <notice> (L)".
	 */
	public String getShortDescription(Resources r) {
		StringBuilder sb = new StringBuilder();
		for (GoodieEffect effect : effects) {
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(effect.getShortDescription(r));
		}

		// take into account whether it unlocks something
		ArrayList<LanderType> unlocksFor = getLanderTypesForWhichUnlocksPlatform();
		if (!unlocksFor.isEmpty()) {
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(r.getString(R.string.STR_LOCKS_PLATFORM));
			sb.append(" (");
			for (int i = 0; i < unlocksFor.size(); ++i) {
				if (i > 0)
					sb.append(", ");
				sb.append(unlocksFor.get(i).getLocalizedName());
			}
			sb.append(")");
		}

		return sb.toString();
	}

	@Override
	public String getTooltip(Resources r) {
		// Yields "name (desc1; desc2)".
		return getLocalizedName() + " (" + getShortDescription(r) + ")";
	}

	/**
	 * @return	a list of {@link LanderType}s for which this goodie
	 * 			unlocks the platform. It can be empty or can contain
	 * 			several elements.
	 */
	public ArrayList<LanderType> getLanderTypesForWhichUnlocksPlatform() {
		ArrayList<LanderType> result = new ArrayList<LanderType>();
		for (XMLSerializable t :
			ResourcesManager.getInstance().getResourcesOfType(LanderType.class).values()) {
			LanderType landerType = (LanderType) t;
			// Identity comparison: a lander type matches only if it references this exact
			// instance.
			if (landerType.goodieTypeUnlockingPlatform == this)
				result.add(landerType);
		}

		return result;
	}

	/**
	 * @return	true <b>if and only if</b> it contains an effect
	 * 			of specified class. Example: GoodieEffect_SetVelocity.class.
	 */
	public boolean hasEffectOfClass(Class<? extends GoodieEffect> effectClass) {
		boolean bResult = false;
		for (GoodieEffect effect : effects) {
			// Exact class match, so a subclass of effectClass does not count.
			if (effect.getClass() == effectClass) {
				bResult = true;
				break;
			}
		}

		return bResult;
	}

	/**
	 * @return	id of a sound that's appropriate for this goodie,
	 * 			taken from its first effect.
	 */
	public int getSoundOnPickedUp() {
		// Falls back to the trigger sound when the array is empty.
		if ((null != effects) && (effects.length > 0)) {
			return effects[0].getSoundOnPickedUp();
		} else {
			return SFX.TRIGGER;
		}
	}

}
