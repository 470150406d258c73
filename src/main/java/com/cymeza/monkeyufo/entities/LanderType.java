/*
 * Describes one kind of lander loaded from XML: mass, fuel tank volume, shadow and icon bitmaps,
 * the goodie type that unlocks its platform, two sound effects and a list of jet engines.
 * initialize reads the element's attributes. Each nested engine element arrives through
 * onXMLElementStarted, is parsed into a JetEngine.Params and appended to enginesParams, and its
 * closing tag clears the parse state. Goodie, jet engine and control button types are looked up in
 * ResourcesManager, so they must be loaded before lander types. verifyContents rejects a type
 * without positive mass, positive tank volume or at least one engine.
 */
package com.cymeza.monkeyufo.entities;

import android.graphics.Bitmap;

import com.cymeza.monkeyufo.SFXUtils;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.physics.Vector2D;
import com.cymeza.monkeyufo.logic.EngineControlButton;

import org.xml.sax.Attributes;

public class LanderType extends SpriteType {

	/**
	 * Starts empty rather than null, so the length check in verifyContents and the copy in
	 * addJetEngineParams work before any engine is parsed.
	 */
	JetEngine.Params[] enginesParams = new JetEngine.Params[0];
	float fMass;
	float fFuelTankVolume;
	Bitmap bmpShadow;
	Bitmap bmpIcon;
	GoodieType goodieTypeUnlockingPlatform;
	// special sound effects for this lander
	int nSfxPickUpLocking;
	int nSfxVictory;

	/**
	 * Non-null only between an engine start tag and its end tag; it tells the XML callbacks
	 * whether an engine element is open.
	 */
	private JetEngine.Params parsedEngineParams = null;

	private void addJetEngineParams(JetEngine.Params engineParams)
	{
		// Grows the array by exactly one per engine, copying the old entries. With two engines
		// parsed, a third call builds an array of three and puts the new params last, keeping XML
		// order.
		JetEngine.Params[] newArray = new JetEngine.Params[enginesParams.length+1];
		System.arraycopy(enginesParams, 0, newArray, 0, enginesParams.length);
		newArray[newArray.length-1] = engineParams;
		this.enginesParams = newArray;
	}

	@Override
	protected String[] getAnimationsNames()
	{
		// getFallingDownIcon and getCheeringIcon index animations with Lander.State constants, and
		// the names returned here come from the same Lander.State.
		return Lander.State.STR_NAMES;
	}

	@Override
	public void initialize(Attributes atts)
	{
		super.initialize(atts);
		fMass = Float.valueOf(Utils.getAttribute(atts, "mass", getName(), null));
		fFuelTankVolume = Float.valueOf(Utils.getAttribute(atts, "tank_volume",
				getName(), null));
		String sShadowBitmap = Utils.getAttribute(atts, "shadow_bitmap",
				getName(), null);
		this.bmpShadow = ResourcesManager.getInstance().getBitmap(sShadowBitmap);
		// A missing bitmap stops loading at once, and the message names both the bitmap and the
		// lander type.
		if ( bmpShadow == null )
			throw new RuntimeException("Failed to load bitmap "+sShadowBitmap+" for "+getName());
		String sIconBitmap = Utils.getAttribute(atts, "icon_bitmap",
				getName(), null);
		this.bmpIcon = ResourcesManager.getInstance().getBitmap(sIconBitmap);
		if ( bmpIcon == null )
			throw new RuntimeException("Failed to load bitmap "+sIconBitmap+" for "+getName());
		String sGoodieTypeUnlockingPlatform = Utils.getAttribute(atts, "goodie_unlocking_platform",
				getName(), null);
		goodieTypeUnlockingPlatform =
				(GoodieType) ResourcesManager.getInstance().getCustomResource(GoodieType.class,
						sGoodieTypeUnlockingPlatform);
		// The goodie type is resolved by name right now, so one that is not loaded yet is reported
		// as absent.
		if ( goodieTypeUnlockingPlatform == null )
			throw new RuntimeException("Goodie type '"+sGoodieTypeUnlockingPlatform+
					"' is specified as unlocking platform for lander type '"+getName()+
					"' but such goodie type doesn't exist!");
		// Sound names are turned into effect indices once, at load time.
		nSfxPickUpLocking = SFXUtils.getSfxIndexByName(Utils.getAttribute(atts, "sound_pick_up_locking", getClass().getName(), null));
		nSfxVictory = SFXUtils.getSfxIndexByName(Utils.getAttribute(atts, "sound_victory", getClass().getName(), null));
	}

	@Override
	public void onXMLElementStarted(String localName, Attributes atts)
	{
		if ( localName.equals("engine") )
		{
			// Engine elements cannot nest: a second start tag while one is open aborts loading.
			if ( this.parsedEngineParams != null )
				throw new RuntimeException("Unexpected nested tag 'engine' in "+getName());
			this.parsedEngineParams = new JetEngine.Params();
			// Numeric attributes are parsed with Float.valueOf or Integer.valueOf, which throw
			// NumberFormatException on non-numeric text.
			parsedEngineParams.fMaxForce = Float.valueOf(Utils.getAttribute(
					atts, "max_force", localName, getName()));
			float fFacingX = Float.valueOf(Utils.getAttribute(
					atts, "facing_x", localName, getName()));
			float fFacingY = Float.valueOf(Utils.getAttribute(
					atts, "facing_y", localName, getName()));
			parsedEngineParams.facing = new Vector2D(fFacingX, fFacingY);
			float fRelativePosX = Float.valueOf(Utils.getAttribute(
					atts, "relative_x", localName, getName()));
			float fRelativePosY = Float.valueOf(Utils.getAttribute(
					atts, "relative_y", localName, getName()));
			parsedEngineParams.relativePos = new Vector2D(fRelativePosX, fRelativePosY);
			ResourcesManager resMgr = ResourcesManager.getInstance();
			String sJetEngineType = Utils.getAttribute(atts, "type", localName, getName());
			// This lookup only succeeds if jet engine types are already in ResourcesManager; a
			// null result stops loading.
			parsedEngineParams.jetEngineType = (JetEngineType)
					resMgr.getCustomResource(JetEngineType.class,
							sJetEngineType);
			if ( parsedEngineParams.jetEngineType == null )
				throw new RuntimeException("Error while parsing lander "+getName()+
						": engine type '"+sJetEngineType+"' not found. Also make sure that jet engine types" +
						" are loaded before lander types");
			String sControlButtonType = Utils.getAttribute(atts,
					"control_button_type", localName, getName());
			parsedEngineParams.controlButtonType = (EngineControlButton.Type)
					resMgr.getCustomResource(EngineControlButton.Type.class,
							sControlButtonType);
			if (parsedEngineParams.controlButtonType == null)
				throw new RuntimeException("Error while parsing lander "+getName()+
						": engine control button type '"+sControlButtonType+
						"' not found. Also make sure that engine contro buttons types" +
						" are loaded before lander types");
			String sGravity = Utils.getAttribute(atts, "control_button_gravity", localName, getName());
			// The stored value is the position of the name in
			// EngineControlButton.Gravity.STR_NAMES; -1 is rejected just below as an unknown
			// gravity.
			parsedEngineParams.nControlButtonGravity =
					Utils.getIndexIn(EngineControlButton.Gravity.STR_NAMES, sGravity);
			if ( parsedEngineParams.nControlButtonGravity == -1 )
				throw new RuntimeException("Invalid gravity '"+sGravity+"' in tag "+
						localName+" of lander"+getName());
			parsedEngineParams.nControlButtonMarginX = Integer.valueOf(
					Utils.getAttribute(atts, "control_button_margin_x", localName, getName()));
			parsedEngineParams.nControlButtonMarginY = Integer.valueOf(
					Utils.getAttribute(atts, "control_button_margin_y", localName, getName()));

			String sTouchAreaGravity = Utils.getAttribute(atts, "control_button_touch_area_gravity", localName, getName());
			parsedEngineParams.nControlButtonTouchAreaGravity =
					Utils.getIndexIn(EngineControlButton.Gravity.STR_NAMES, sTouchAreaGravity);
			if ( parsedEngineParams.nControlButtonTouchAreaGravity == -1 )
				throw new RuntimeException("Invalid touch area gravity '"+sTouchAreaGravity+"' in tag "+
						localName+" of lander"+getName());
			parsedEngineParams.nControlButtonTouchAreaMarginX = Integer.valueOf(
					Utils.getAttribute(atts, "control_button_touch_area_margin_x", localName, getName()));
			parsedEngineParams.nControlButtonTouchAreaMarginY = Integer.valueOf(
					Utils.getAttribute(atts, "control_button_touch_area_margin_y", localName, getName()));
			String sTouchAreaWidth = Utils.getAttribute(atts, "control_button_touch_area_width", localName, getName());
			// "full_screen" is stored as TOUCH_AREA_FULL_SCREEN. Any other value must parse as an integer.
			if ( sTouchAreaWidth.equals("full_screen") )
				parsedEngineParams.nControlButtonTouchAreaWidth = EngineControlButton.TOUCH_AREA_FULL_SCREEN;
			else
				parsedEngineParams.nControlButtonTouchAreaWidth = Integer.valueOf(sTouchAreaWidth);
			String sTouchAreaHeight = Utils.getAttribute(atts, "control_button_touch_area_height", localName, getName());
			// Height follows the same full_screen-or-integer rule as the width.
			if ( sTouchAreaHeight.equals("full_screen") )
				parsedEngineParams.nControlButtonTouchAreaHeight = EngineControlButton.TOUCH_AREA_FULL_SCREEN;
			else
				parsedEngineParams.nControlButtonTouchAreaHeight = Integer.valueOf(sTouchAreaHeight);

			// The params are appended at the start tag, so the attributes alone define an engine;
			// the end tag only clears the parse state.
			addJetEngineParams(this.parsedEngineParams);
		} else
			super.onXMLElementStarted(localName, atts);
	}

	@Override
	public void onXMLElementEnded(String localName)
	{
		// With no engine open, end tags go to the base class. While an engine is open, the only
		// allowed end tag is engine, and it closes that engine.
		if ( this.parsedEngineParams == null )
			super.onXMLElementEnded(localName);
		else
		{
			if ( !localName.equals("engine") )
				throw new RuntimeException("Unexpected closing tag "+localName);
			this.parsedEngineParams = null;
		}
	}

	@Override
	protected int getDefaultState()
	{
		return Lander.State.APPEARING;
	}

	@Override
	protected int getNumStates()
	{
		return Lander.State.NUM_OF;
	}

	public Bitmap getIcon()
	{
		return this.bmpIcon;
	}
	public Bitmap getFallingDownIcon()
	{
		// Needs the falling down animation to have at least one frame, or the array access throws.
		return this.animations[Lander.State.FALLING_DOWN].getFrames()[0];
	}
	public Bitmap getCheeringIcon()
	{
		// Needs the cheering animation to have at least one frame, or the array access throws.
		return this.animations[Lander.State.CHEERING].getFrames()[0];
	}
	
	@Override
	public void verifyContents()
	{
		super.verifyContents();
		// A value of exactly 0 fails too, because the test is <= 0.
		if ( fMass <= 0.0f )
			throw new RuntimeException("Invalid mass "+fMass+
					" for lander type '"+getName()+". It must be > 0 ");
		if ( fFuelTankVolume <= 0.0f )
			throw new RuntimeException("Invalid fuel tank volume "+fFuelTankVolume+
					" for lander type '"+getName()+". It must be > 0 ");
		if ( enginesParams.length < 1 )
			throw new RuntimeException("Lander type '"+getName()+"' has no engines");
	}
}
