/*
 * Buff without fields of its own; clone copies only the shared timing and icon state, and the
 * description shows the duration.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;

public class LanderBuff_TimeStop extends LanderBuff {

	@Override
	public LanderBuff clone()
	{
		LanderBuff_TimeStop newInstance = new LanderBuff_TimeStop();
		newInstance.copyFrom(this);
		return newInstance;
	}

	@Override
	protected String getShortDescription(Resources res)
	{
		return res.getString(R.string.STR_BUFF_TIME_STOP).replace("$SEC", ""+getEstimatedDurationSec());
	}

}
