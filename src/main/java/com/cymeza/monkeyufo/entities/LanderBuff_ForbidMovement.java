/*
 * Buff that records one direction from XML, saves it back and copies it on clone; its description
 * shows only the duration.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.engine.Utils;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class LanderBuff_ForbidMovement extends LanderBuff {

	enum Direction { left, right, up, down };
	Direction direction;

	@Override
	protected void doInitialize(Attributes atts)
	{
		String sDirection = Utils.getAttribute(atts, "direction", "lander_buff", null);
		// valueOf needs an exact, case-sensitive name (left, right, up or down) and throws
		// IllegalArgumentException otherwise. serialize writes the same name, so saved data
		// reloads.
		direction = Direction.valueOf(sDirection);
	}

	@Override
	protected void doSerialize(XmlSerializer xs) throws Exception
	{
		xs.attribute(null, "direction", direction.toString());
	}

	@Override
	public LanderBuff clone()
	{
		LanderBuff_ForbidMovement newInstance = new LanderBuff_ForbidMovement();
		newInstance.copyFrom(this);
		newInstance.direction = this.direction;
		return newInstance;
	}

	@Override
	protected String getShortDescription(Resources res)
	{
		return res.getString(R.string.STR_BUFF_FORBID_MOVEMENT)
				.replace("$SEC", ""+getEstimatedDurationSec());
	}

}
