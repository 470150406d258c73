/*
 * Named categories for sprite types, read from XML, that can nest under a parent group. initialize
 * takes the required name, an optional localized name from a string resource, and an optional
 * parent. The parent is looked up through ResourcesManager, so parents have to be loaded before
 * their children. The group has no child tags of its own. Saving back to XML is refused, because
 * groups are only ever loaded.
 */
package com.cymeza.monkeyufo.engine;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class SpriteTypeGroup implements XMLSerializable
{
	private String sName;
	private String sLocalizedName; // name for players (to be shown in UI), may differ from internal name	
	/**
	 * Null for a top-level group; otherwise following getParent repeatedly walks up toward a root
	 * group.
	 */
	private SpriteTypeGroup parent;
	
	@Override
	public void initialize(Attributes atts)
	{
		sName = Utils.getAttribute(atts, "name", this.getClass().getName(), null);
		
		String sLocalizedNameResId = atts.getValue("localized_name");
		if (sLocalizedNameResId != null)
		{
			int localizedNameResId = AbstractGameApp.getContext().getResources().getIdentifier(
					sLocalizedNameResId, "string", AbstractGameApp.getContext().getPackageName());
			// An unknown resource name is only logged and leaves sLocalizedName null, so
			// getLocalizedName returns the internal name.
			if (localizedNameResId == 0)
			{
				Log.e("Invalid resource", "Couldn't find resource " + sLocalizedNameResId);
			}
			else
			{
				sLocalizedName = AbstractGameApp.getContext().getString(localizedNameResId);
			}
		}
		
		String sParentName = atts.getValue("parent");
		if (sParentName != null)
		{
			// Throws if the named parent isn't registered yet, which makes the load order of
			// groups matter.
			parent = (SpriteTypeGroup)ResourcesManager.getInstance().getCustomResource(SpriteTypeGroup.class, sParentName);
			if (parent == null)
			{
				throw new RuntimeException("Sprite type group '" + getName() + "' specifies '" + sParentName + 
						"' as parent but it doesn't exist. Make sure it exists, is correctly spelled and that parents are loaded BEFORE children.");
			}
		}
	}

	/**
	 * Any child tags are accepted and ignored, and there is nothing to check afterwards.
	 */
	@Override
	public void onXMLElementStarted(String localName, Attributes atts) { }
	@Override
	public void onXMLElementEnded(String localName) { }
	@Override
	public void verifyContents() { }
	@Override
	public String getName() { return sName; };
	public String getLocalizedName() { return sLocalizedName != null ? sLocalizedName : sName; }
	@Override
	public void serialize(XmlSerializer xs) throws Exception
	{
		throw new RuntimeException("Sprite types aren't supposed to be saved into XML files, only loaded from XML files! Please edit XML files in raw folder by hand");
	}
	
	public SpriteTypeGroup getParent() { return parent; }
	
}
