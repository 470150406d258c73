/*
 * Buff holding a factor that is parsed from XML, saved, copied on clone and described as the
 * percentage of fuel saved.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.engine.Utils;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class LanderBuff_FuelSaver extends LanderBuff {

	float factor;

	@Override
	protected void doInitialize(Attributes atts)
	{
		factor = Float.valueOf(Utils.getAttribute(atts, "factor", "lander_buff", null));
	}

	@Override
	protected void doSerialize(XmlSerializer xs) throws Exception
	{
		xs.attribute(null, "factor", ""+factor);
	}

	@Override
	public LanderBuff clone()
	{
		LanderBuff_FuelSaver newInstance = new LanderBuff_FuelSaver();
		newInstance.copyFrom(this);
		newInstance.factor = this.factor;
		return newInstance;
	}

	@Override
	protected String getShortDescription(Resources res)
	{
		// The shown percent is the complement of the factor, truncated: a factor of 0.75 gives 100
		// * 0.25 = 25.
		int nFuelSavingPercent = (int) (100.0f * (1.0f-factor));
		return res.getString(R.string.STR_BUFF_FUEL_SAVER)
				.replace("$PERCENT", ""+nFuelSavingPercent)
				.replace("$SEC", ""+getEstimatedDurationSec());
	}

}
