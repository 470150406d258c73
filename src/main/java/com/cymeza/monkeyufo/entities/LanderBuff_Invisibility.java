/*
 * Buff with no data of its own beyond the shared timing and icon; clone copies only those, and the
 * description shows the duration.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;

public class LanderBuff_Invisibility extends LanderBuff {

	@Override
	protected String getShortDescription(Resources res)
	{
		return res.getString(R.string.STR_BUFF_INVISIBILITY)
				.replace("$SEC", ""+getEstimatedDurationSec());
	}

	@Override
	public LanderBuff clone()
	{
		LanderBuff_Invisibility newInstance = new LanderBuff_Invisibility();
		newInstance.copyFrom(this);
		return newInstance;
	}
}
