/*
 * An on-screen button that drives one JetEngine: press sets the engine's power from the touch
 * pressure, and release sets it to zero. Each call also switches the button between its pressed
 * and released animations. Its own box and a separate touchable rectangle are each placed by a
 * gravity code plus margins, all scaled by App.fGlobalScaling. The first render with a non-null
 * canvas lays both out from the canvas size; later size changes need a direct call to
 * updateScreenPos.
 */
package com.cymeza.monkeyufo.logic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.entities.JetEngine;

// TODO incapsulate

public class EngineControlButton extends Sprite
{
	public interface Gravity 
	{
		int BOTTOM_LEFT = 0;
		int BOTTOM_RIGHT = 1;
		int TOP = 2;
		int TOP_LEFT = 3;
		int TOP_RIGHT = 4;
		int LEFT = 5;
        int RIGHT = 6;
        int BOTTOM = 7;
		int NUM_OF = 8;
		
		/**
		 * Indexed by the Gravity codes above, so the order must match them.
		 */
		String[] STR_NAMES = {
			"bottom_left", "bottom_right", "top", "top_left", "top_right", "left", "right", "bottom"
		};
	};
	
	public static final int TOUCH_AREA_FULL_SCREEN = -1;
	
	/**
	 * Shared by every button: a one-pixel translucent black outline stroke.
	 */
	static Paint paintTouchableArea = new Paint();
	
	static
	{
		paintTouchableArea.setColor(0x66000000);
		paintTouchableArea.setStrokeWidth(1);
		paintTouchableArea.setStyle(Paint.Style.STROKE);
	}
	
	int nGravity;
	/**
	 * Margins and touch-area sizes stay unscaled here; updateScreenPos multiplies them by
	 * App.fGlobalScaling each time it runs.
	 */
	float fMarginX;
	float fMarginY;
	int nTouchAreaGravity;
	float fTouchAreaMarginX;
	float fTouchAreaMarginY;
	/**
	 * A negative width or height makes the touchable area span the whole screen on that axis.
	 */
	float fTouchAreaWidth;
	float fTouchAreaHeight;
	float fPressure = 0;
	boolean bIsUnderDrag = false;
	JetEngine controlledEngine;
	
	Rect rectTouchableArea = new Rect();
	
	/**
	 * Set by the first render, so the layout from the canvas size happens only once.
	 */
	boolean bIsInitialized = false;

	static public class Type extends SpriteType
	{	
		@Override
		protected int getNumStates() {
			return State.NUM_OF;
		}

		@Override
		protected int getDefaultState(){
			// New buttons start RELEASED.
			return State.RELEASED;
		}

		@Override
		protected String[] getAnimationsNames() {
			return State.STR_NAMES;
		}		
	}
	
	
	interface State 
	{
		int RELEASED = 0;
		int PRESSED = 1;
		int NUM_OF = 2;
		
		String[] STR_NAMES = {"released", "pressed"};
	}
	
	public EngineControlButton( JetEngine.Params engineStartParams, JetEngine engineToControl )
	{
		// Starts at the origin; the real position comes from updateScreenPos.
		this.initialize(engineStartParams.controlButtonType, new Point2D());
		nGravity = engineStartParams.nControlButtonGravity;
		fMarginX = engineStartParams.nControlButtonMarginX;
		fMarginY = engineStartParams.nControlButtonMarginY;
		nTouchAreaGravity = engineStartParams.nControlButtonTouchAreaGravity;
		fTouchAreaMarginX = engineStartParams.nControlButtonTouchAreaMarginX;
		fTouchAreaMarginY = engineStartParams.nControlButtonTouchAreaMarginY;
		fTouchAreaWidth = engineStartParams.nControlButtonTouchAreaWidth;
		fTouchAreaHeight = engineStartParams.nControlButtonTouchAreaHeight;

		controlledEngine = engineToControl;
	}
	
	/// Update screen position according to screen size and button gravity
	public void updateScreenPos(int nScreenWidth, int nScreenHeight)
	{	
		// Casts truncate, e.g. a margin of 15 at scaling 1.5 becomes 22.
		int nMarginX = (int) (fMarginX * App.fGlobalScaling);
		int nMarginY = (int) (fMarginY * App.fGlobalScaling);
		int nTouchAreaMarginX = (int) (fTouchAreaMarginX * App.fGlobalScaling);
		int nTouchAreaMarginY = (int) (fTouchAreaMarginY * App.fGlobalScaling);
		int nTouchAreaWidth = (int) (fTouchAreaWidth * App.fGlobalScaling);
		int nTouchAreaHeight = (int) (fTouchAreaHeight * App.fGlobalScaling);
		
		// Places the button box. Example with BOTTOM_RIGHT, an 800x480 screen, a 100x80 button and
		// margins 30 and 20: left = 800 - 30 - 100 = 670, top = 480 - 20 - 80 = 380.
		switch( nGravity ) 
		{
			case Gravity.BOTTOM_LEFT:
				rectDst.left = nMarginX;
				rectDst.top = nScreenHeight - nMarginY - this.getHeightInPixels();
				break;
				
			case Gravity.BOTTOM_RIGHT:
				rectDst.left = nScreenWidth - nMarginX - this.getWidthInPixels();
				rectDst.top = nScreenHeight - nMarginY - this.getHeightInPixels();
				break;
				
			// TOP and BOTTOM centre the box horizontally and use the x margin as an offset; LEFT
			// and RIGHT centre it vertically with the y margin as the offset.
			case Gravity.TOP:
				rectDst.left = nScreenWidth / 2 + nMarginX - this.getWidthInPixels() / 2;
				rectDst.top = nMarginY;
				break;
				
			case Gravity.TOP_LEFT:
				rectDst.left = nMarginX;
				rectDst.top = nMarginY;
				break;
				
			case Gravity.TOP_RIGHT:
				rectDst.left = nScreenWidth - nMarginX - this.getWidthInPixels();
				rectDst.top = nMarginY;
				break;
				
			case Gravity.LEFT:
				rectDst.left = nMarginX;
				rectDst.top = nScreenHeight / 2 - this.getHeightInPixels() / 2 + nMarginY;
				break;
				
			case Gravity.RIGHT:
				rectDst.left = nScreenWidth - nMarginX - this.getWidthInPixels();
				rectDst.top = nScreenHeight / 2 - this.getHeightInPixels() / 2 + nMarginY;
				break;
				
			case Gravity.BOTTOM:
				rectDst.left = nScreenWidth / 2 - this.getWidthInPixels() / 2 + nMarginX;
				rectDst.top = nScreenHeight - this.getHeightInPixels() - nMarginY;
				break;
				
			default:
				// An unknown gravity code fails at layout time instead of leaving the box
				// unplaced.
				throw new RuntimeException("Unknow gravity " + nGravity);
		}
		
		// Width and height come from the sprite, so only left and top depend on gravity.
		rectDst.right = rectDst.left + this.getWidthInPixels();
		rectDst.bottom = rectDst.top + this.getHeightInPixels();
		
        // Same placement rules as above, but using the scaled touch-area size instead of the
        // sprite size.
        switch( nTouchAreaGravity ) 
        {
			case Gravity.BOTTOM_LEFT:
				rectTouchableArea.left = nTouchAreaMarginX;
				rectTouchableArea.top = nScreenHeight - nTouchAreaMarginY - nTouchAreaHeight;
				break;
				
			case Gravity.BOTTOM_RIGHT:
				rectTouchableArea.left = nScreenWidth - nTouchAreaMarginX - nTouchAreaWidth;
				rectTouchableArea.top = nScreenHeight - nTouchAreaMarginY - nTouchAreaHeight;
				break;
				
			case Gravity.TOP:
				rectTouchableArea.left = nScreenWidth / 2 + nTouchAreaMarginX - nTouchAreaWidth / 2;
				rectTouchableArea.top = nTouchAreaMarginY;
				break;
				
			case Gravity.TOP_LEFT:
				rectTouchableArea.left = nTouchAreaMarginX;
				rectTouchableArea.top = nTouchAreaMarginY;
				break;
				
			case Gravity.TOP_RIGHT:
				rectTouchableArea.left = nScreenWidth - nTouchAreaMarginX - nTouchAreaWidth;
				rectTouchableArea.top = nTouchAreaMarginY;
				break;

			case Gravity.LEFT:
				rectTouchableArea.left = nTouchAreaMarginX;
				rectTouchableArea.top = nScreenHeight / 2 - nTouchAreaHeight / 2 + nTouchAreaMarginY;
				break;
				
			case Gravity.RIGHT:
				rectTouchableArea.left = nScreenWidth - nTouchAreaMarginX - nTouchAreaWidth;
				rectTouchableArea.top = nScreenHeight / 2 - nTouchAreaHeight / 2 + nTouchAreaMarginY;
				break;
				
			case Gravity.BOTTOM:
				rectTouchableArea.left = nScreenWidth / 2 - nTouchAreaWidth / 2 + nTouchAreaMarginX;
				rectTouchableArea.top = nScreenHeight - nTouchAreaHeight - nTouchAreaMarginY;
				break;
				
			default:
				throw new RuntimeException("Unknow gravity " + nTouchAreaGravity);
		}
		
        // A negative size overrides the gravity result so the area runs from 0 to the screen edge,
        // e.g. width -1 gives left 0 and right 800 on an 800-wide screen.
        if (fTouchAreaWidth < 0) 
        {	
        	rectTouchableArea.left = 0;
        	rectTouchableArea.right = nScreenWidth;
        }
        else 
        {
        	rectTouchableArea.right = rectTouchableArea.left + nTouchAreaWidth;
        }
        
        if (fTouchAreaHeight < 0) 
        {
        	rectTouchableArea.top = 0;
        	rectTouchableArea.bottom = nScreenHeight;
        }
        else 
        {
        	rectTouchableArea.bottom = rectTouchableArea.top + nTouchAreaHeight;
        }
	}

	/// Call this when user starts pressing a button
	void press( float fPowerPercent /**< how hard user pressed button, in percents (0.0f to 1.0f) */) 
	{
		this.setState(State.PRESSED);
		// Negative pressure is clamped to zero; there is no upper clamp, so values above 1.0 reach
		// the engine as given.
		fPressure = Math.max(0, fPowerPercent);
		controlledEngine.setPower(fPressure);
	}

	/// Call this when user stops pressing a button
	void release() 
	{
		// Pressure and engine power are zeroed before the state returns to RELEASED.
		fPressure = 0;
		controlledEngine.setPower(0);
		this.setState(State.RELEASED);
	}	
	
	@Override
	public void render(Canvas onWhatToRender) 
	{
		// A null canvas is skipped without drawing or laying out.
		if ( null != onWhatToRender ) {	
			if ( !bIsInitialized ) {
				updateScreenPos(onWhatToRender.getWidth(), onWhatToRender.getHeight());
				bIsInitialized = true;
			}
			
			doRender(onWhatToRender);
		}
	}
	
	@Override
	protected Class<? extends Type> getSpriteTypeClass() {
		return Type.class;
	}
	
	public Rect getTouchableArea() {
		// Returns the live rectangle, so callers see later layout changes, and any edits they make
		// affect this button.
		return rectTouchableArea;
	}
	
	@Override
	protected String getTag() {
		return "engine_control_button";
	}
}
