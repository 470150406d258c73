/*
 * Buff holding a gravity factor. The class parses it from the factor attribute, writes it back on
 * save, copies it on clone and formats it with Utils.printFloatNice in the description.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.engine.Utils;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class LanderBuff_GravityMult extends LanderBuff {

	float factor;

	@Override
	protected void doInitialize(Attributes atts)
	{
		// Float.valueOf throws NumberFormatException if the attribute text is not a number.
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
		LanderBuff_GravityMult newInstance = new LanderBuff_GravityMult();
		newInstance.copyFrom(this);
		newInstance.factor = this.factor;
		return newInstance;
	}

	@Override
	protected String getShortDescription(Resources res)
	{
		return res.getString(R.string.STR_BUFF_GRAVITY_MULT)
				.replace("$FACTOR", Utils.printFloatNice(factor))
				.replace("$SEC", ""+getEstimatedDurationSec());
	}

}
