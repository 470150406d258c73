/*
 * Builds one prototype buff from the XML "buff" attribute while the goodie type loads, then gives
 * each picking lander its own clone of it.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.Utils;

import org.xml.sax.Attributes;

/**
 * "Puts a LanderBuff to a lander who picks this goodie", e.g. gravity flip.
 */
class GoodieEffect_PutLanderBuff extends GoodieEffect {

	LanderBuff landerBuff;

	public GoodieEffect_PutLanderBuff(Attributes atts, GoodieType goodieType) {
		super();
		
		// get buff class
		String sBuffType = Utils.getAttribute(atts, "buff",
				getClass().getName(), goodieType.getName());
		// An unknown buff name stops loading at once, naming the goodie type in the message.
		Class<? extends LanderBuff> landerBuffClass = LanderBuff.TAGS_BUFFS.get(sBuffType);
		if (null == landerBuffClass)
			throw new RuntimeException("Unknown lander buff type '" + sBuffType + "' on goodie " 
					+ goodieType.getName());
		
		try {
			// create an instance of buff class, parameterize and store
			landerBuff = landerBuffClass.newInstance();
			landerBuff.initialize(atts);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public void apply(Lander lander) {
		// Cloning keeps per-lander buff state apart from the shared prototype; the buff joins the
		// list before onPlaced runs.
		LanderBuff placedBuff = landerBuff.clone();
		lander.buffs.add(placedBuff);
		placedBuff.onPlaced(lander);
	}

	@Override
	public String getShortDescription(Resources r) {
		return landerBuff.getShortDescription(r);
	}

	@Override
	public int getSoundOnPickedUp() {
		return SFX.PUT_EFFECT;
	}

}
