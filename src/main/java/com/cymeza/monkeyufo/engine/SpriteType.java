/*
 * Base class for sprite kinds that are read from XML through the XMLSerializable callbacks. First
 * initialize reads the tag's attributes: the required name, an alias, a localized name from a
 * string resource, and an optional group. Then each nested animation tag is put into the slot for
 * its state. verifyContents checks that every state got an animation. During play,
 * registerInstance and unregisterInstance count live sprites of the kind, loading bitmaps for all
 * animations on the first one and unloading them on the last.
 */
package com.cymeza.monkeyufo.engine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public abstract class SpriteType implements XMLSerializable
{
	String sName;
	String sAlias;
	String sLocalizedName; // name for players (to be shown in UI), may differ from internal name
	
	/**
	 * Stays null unless the XML gives a group attribute, in which case initialize resolves it by
	 * name through ResourcesManager.
	 */
	SpriteTypeGroup group;

	/**
	 * Non-null only between an animation's opening and closing tag, so a second opening tag before
	 * the close is rejected as nested.
	 */
	private Animation parsedAnimation = null;
	private int nNumSpritesOfThisType = 0; // how many sprite instances of this type are loaded right now
	
	protected Animation animations[]; // one animation per sprite state
									
	public String getName()	{ return sName; };
	public String getAlias() { return sAlias; };
	public String getLocalizedName() { return sLocalizedName != null ? sLocalizedName : sName; }
	public String getTooltip(Resources res) { return getLocalizedName(); }
	public SpriteTypeGroup getGroup() { return group; }

	protected int getDefaultState()	{ return 0; }
	protected int getNumStates() { return 1; }
	protected String[] getAnimationsNames() { return Animation.DEFAULT_STATE_NAME; }
	/**
	 * Reads the default state's slot, so it needs verifyContents to have passed.
	 */
	public Bitmap getThumbnail(int nSize) { return animations[ getDefaultState() ].getThumbnail(nSize); }
		
	/**
	 * getNumStates is overridable and runs here before subclass fields are set, so an override
	 * must return its count without using instance state.
	 */
	public SpriteType()
	{
		animations = new Animation[ getNumStates() ];
	}
		
	@Override
	public void onXMLElementStarted(String localName, Attributes atts)
	{
		if (localName.equals("animation"))
		{
			if (parsedAnimation != null)
			{
				throw new RuntimeException("Unexpected nested 'animation' tag while parsing sprite '" + sName + "'");
			}

			// Without a name attribute the animation goes to the default state. With one, the loop
			// stops at the matching index, or runs on to animations.length when nothing matches.
			// For example, with two states where the name equals the second entry, the slot is 1.
			// The names array needs at least getNumStates entries.
			int nSpriteState = getDefaultState();
			String sAnimationName = atts.getValue("name");
			if (sAnimationName != null)
			{
				String[] asAnimationsNames = getAnimationsNames();
				for (nSpriteState = 0; nSpriteState < animations.length; nSpriteState++ )
				{
					if ( asAnimationsNames[nSpriteState].equals(sAnimationName) ) 
					{
						break;
					}
				}
			}
			
			if (nSpriteState == animations.length)
				throw new RuntimeException("Invalid animation name '" + sAnimationName + "' found in sprite '" + sName + "'");
			
			try
			{
				// Any failure in the Animation constructor is rethrown with the class and sprite
				// name. A second animation for the same state replaces the first one.
				parsedAnimation = new Animation(atts, this);
				assert(animations != null);
				animations[nSpriteState] = parsedAnimation;
			}
			catch (Exception e)
			{
				throw new RuntimeException("Error while parsing " + this.getClass().getName() + " " + sName + ": " + e.getMessage()); 
			}
		}
		else
		{
			throw new RuntimeException("Unexpected tag while parsing " + this.getClass().getName() + ": " + localName);
		}
	}	
	
	@Override
	public void initialize(Attributes atts)
	{
		// name is required and getAttribute throws without it, while alias, localized_name and
		// group are optional.
		sName = Utils.getAttribute(atts, "name", this.getClass().getName(), null);
		sAlias = atts.getValue("alias");
		
		String sLocalizedNameResId = atts.getValue("localized_name");
		if (sLocalizedNameResId != null)
		{
			int localizedNameResId = AbstractGameApp.getContext().getResources().getIdentifier(
					sLocalizedNameResId, "string", AbstractGameApp.getContext().getPackageName());
			// getIdentifier returns 0 for an unknown resource name. That case is only logged, and
			// sLocalizedName stays null, so getLocalizedName falls back to the internal name.
			if (localizedNameResId == 0)
			{
				Log.e("Invalid resource", "Couldn't find resource " + sLocalizedNameResId);
			}
			else
			{
				sLocalizedName = AbstractGameApp.getContext().getString(localizedNameResId);
			}
		}
		
		String sSpriteGroupName = atts.getValue("group");
		if (sSpriteGroupName != null)
		{
			// Only groups already registered with ResourcesManager can be found, which is why
			// groups must be loaded before sprites.
			group = (SpriteTypeGroup)ResourcesManager.getInstance().getCustomResource(
					SpriteTypeGroup.class,
					sSpriteGroupName);
			if (group == null)
			{
				throw new RuntimeException("Sprite group '" + sSpriteGroupName + "' for sprite '" + sName +
						"' wasn't found. Make sure that the group exists, is correclty spelled and that sprite groups are loaded before sprites");
			}
		}
	}

	@Override
	public void onXMLElementEnded(String localName)
	{
		if (localName.equals("animation"))
		{
			parsedAnimation = null;
		}
		else
		{
			throw new RuntimeException("Unexpected closing tag while parsing " + this.getClass().getName() + ": " + localName);
		}		
	}
	
	@Override
	public void verifyContents()
	{
		// assure that at least one animation is here for each defined state
		for (int nState = 0, nStates = getNumStates(); nState < nStates; nState++)
		{
			if (animations[nState] == null)
			{
				throw new RuntimeException("Parsing " + this.getName() + " failed: animation for state " +
										   getAnimationsNames()[nState] + " is missing");
			}
		}
	}
	
	@Override
	public void serialize(XmlSerializer xs) throws Exception
	{
		throw new RuntimeException("Sprite types aren't supposed to be saved into XML files, only loaded from XML files! Please edit XML files in raw folder by hand");
	}

	/**
	 * Visits every slot, so it relies on verifyContents having found no null animation.
	 */
	public void prefetchBitmaps()
	{
		for (Animation animation : animations)
		{
			animation.loadFrames();
		}
	}

	public void unloadBitmaps()
	{
		for (Animation animation : animations)
		{
			animation.unloadFrames();
		}
	}
	
	/**
	 * The first registered instance loads the frames and later ones only raise the count.
	 */
	public void registerInstance()
	{
		if (nNumSpritesOfThisType == 0)
		{
			prefetchBitmaps();
		}
		nNumSpritesOfThisType++;
	}
	
	public void unregisterInstance()
	{
		// Calls must pair with registerInstance; once the count falls to zero the frames are
		// unloaded, and the next register loads them again.
		if (--nNumSpritesOfThisType <= 0)
		{
			unloadBitmaps();
		}
	}
}
