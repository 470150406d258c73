/*
 * Defines the shared timing, icon and XML handling for timed lander effects stored as lander_buff
 * elements. initialize reads the icon, duration and optional remaining ticks, then passes the same
 * attributes to doInitialize for subclass fields. serialize writes the shared attributes and then
 * calls doSerialize, so loading and saving stay symmetric. TAGS_BUFFS maps each XML type tag to
 * its subclass, and getTagOfBuff searches it in reverse when saving. Each update consumes one tick
 * and expires the buff when none remain.
 */
package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.XMLSerializable;
import com.cymeza.monkeyufo.logic.Constants;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public abstract class LanderBuff implements XMLSerializable {

	private static int nBuffsCounter = 0;
	/**
	 * Every construction bumps the shared counter, clones included, giving names like Buff 1, Buff
	 * 2. copyFrom leaves sName alone, so a clone keeps its own new name.
	 */
	protected String sName = "Buff " + (++nBuffsCounter);

	public static HashMap<String, Class<? extends LanderBuff>> TAGS_BUFFS =
			new HashMap<String, Class<? extends LanderBuff>>();
	static
	{
		TAGS_BUFFS.put("armor", LanderBuff_Armor.class);
		TAGS_BUFFS.put("invisibility", LanderBuff_Invisibility.class);
		TAGS_BUFFS.put("fuel_saver", LanderBuff_FuelSaver.class);
		TAGS_BUFFS.put("mass_mult", LanderBuff_MassMult.class);
		TAGS_BUFFS.put("gravity_mult", LanderBuff_GravityMult.class);
		TAGS_BUFFS.put("score_gain_mult", LanderBuff_ScoreGainMult.class);
		TAGS_BUFFS.put("forbid_movement", LanderBuff_ForbidMovement.class);
		TAGS_BUFFS.put("time_stop", LanderBuff_TimeStop.class);
		TAGS_BUFFS.put("thin_matter", LanderBuff_ThinMatter.class);
	}

	boolean bIsExpired = false;
	int nDurationTicks, nRemainingTicks;
	String sIconResId;
	Bitmap bmpIcon;

	protected abstract String getShortDescription(Resources res);

	/**
	 * Subclass clone methods call this and then copy their own fields. The bitmap is assigned by
	 * reference, so the clone shares the same icon object.
	 */
	protected void copyFrom(LanderBuff other)
	{
		sIconResId = other.sIconResId;
		this.nDurationTicks = other.nDurationTicks;
		this.nRemainingTicks = other.nRemainingTicks;
		this.bIsExpired = other.bIsExpired;
		this.bmpIcon = other.bmpIcon;
	}

	@Override
	public void initialize(Attributes atts)
	{
		sIconResId = Utils.getAttribute(atts, "icon", "lander_buff", "lander");
		bmpIcon = ResourcesManager.getInstance().getBitmap(sIconResId);
		nDurationTicks = Integer.valueOf(Utils.getAttribute(atts, "duration_ticks", "lander_buff", "lander"));
		// A saved game carries remaining_ticks; a fresh definition omits it, so the buff starts
		// with its full duration.
		String sRemainingTicks = atts.getValue("remaining_ticks");
		if ( sRemainingTicks != null )
		{
			nRemainingTicks = Integer.valueOf(sRemainingTicks);
		} else
			nRemainingTicks = nDurationTicks;
		doInitialize(atts);
	}
	public Bitmap getIcon()
	{
		return bmpIcon;
	}
	protected void doInitialize(Attributes atts)
	{
	}

	@Override
	public void onXMLElementStarted(String localName, Attributes atts)
	{
	}

	@Override
	public void onXMLElementEnded(String localName)
	{
	}

	@Override
	public void verifyContents()
	{
	}

	@Override
	public String getName()
	{
		return sName;
	}

	@Override
	public void serialize(XmlSerializer xs) throws Exception
	{
		xs.startTag(null, "lander_buff");

		// getTagOfBuff returns null for a class absent from TAGS_BUFFS, so every new subclass
		// needs an entry there for saved data to name its type.
		xs.attribute(null, "type", getTagOfBuff(getClass()));
		xs.attribute(null, "duration_ticks", "" + nDurationTicks);
		xs.attribute(null, "remaining_ticks", "" + nRemainingTicks);
		xs.attribute(null, "icon", "" + sIconResId);

		doSerialize(xs);

		xs.endTag(null, "lander_buff");
	}

	protected void doSerialize(XmlSerializer xs) throws Exception
	{
	}

	public void onPlaced(Lander lander)
	{
	}

	public void update(long nMsecSinceLastUpdate, Lander lander)
	{
		// One call is one tick, whatever nMsecSinceLastUpdate says. With 1 tick left, this call
		// reaches 0 and expires the buff; onExpired runs before bIsExpired is set.
		--nRemainingTicks;
		if ( nRemainingTicks <= 0 )
		{
			this.onExpired(lander);
			bIsExpired = true;
		}
	}
	public void doUpdate(long nMsecSinceLastUpdate, Lander lander)
	{
	}

	public void onExpired(Lander lander)
	{
	}

	@Override
	public abstract LanderBuff clone();

	public static String getTagOfBuff(Class<? extends LanderBuff> buffClass)
	{
		for (String s : TAGS_BUFFS.keySet())
		{
			if ( TAGS_BUFFS.get(s) == buffClass )
			{
				return s;
			}
		}
		return null;
	}

	// one tick lasts 50 msec
	protected int getEstimatedDurationSec()
	{
		return nDurationTicks * Constants.DEFAULT_MSEC_BTW_UPDATES / 1000;
	}
	protected int getApproxRemainingTimeSecRoundedUp()
	{
		// Adding 999 rounds up. At 50 ms per update, 121 ticks give (6050 + 999) / 1000 = 7
		// seconds, while getEstimatedDurationSec truncates 130 ticks to 6500 / 1000 = 6.
		return (nRemainingTicks * Constants.DEFAULT_MSEC_BTW_UPDATES + 999) / 1000;
	}
}
