/*
 * Armor buff whose defense_factor is read from XML, written back on save, copied on clone and
 * shown as a whole percentage in its description.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.engine.Utils;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class LanderBuff_Armor extends LanderBuff {

	float defenseFactor;

	@Override
	protected void doInitialize(Attributes atts)
	{
		defenseFactor = Float.valueOf(Utils.getAttribute(atts, "defense_factor", "lander_buff", null));
	}

	@Override
	protected void doSerialize(XmlSerializer xs) throws Exception
	{
		xs.attribute(null, "defense_factor", ""+defenseFactor);
	}

	@Override
	protected String getShortDescription(Resources res)
	{
		// The cast truncates: a factor of 0.5 shows as 50, and 0.255 gives 25.5 and shows as 25.
		int nProtectionPercent = (int) (100.0f * defenseFactor);
		return res.getString(R.string.STR_BUFF_ARMOR)
				.replace("$PERCENT", ""+nProtectionPercent)
				.replace("$SEC", ""+getEstimatedDurationSec());
	}

	@Override
	public LanderBuff clone()
	{
		LanderBuff_Armor newInstance = new LanderBuff_Armor();
		newInstance.copyFrom(this);
		newInstance.defenseFactor = this.defenseFactor;
		return newInstance;
	}

}
