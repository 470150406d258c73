/*
 * Shows short-lived popups in world space that rise and fade out of the queue, each made of an
 * optional icon, an operator sign and a number drawn from digit bitmaps. Callers add popups with
 * createMessage, then each frame call update to move and age them and render to draw them; stop
 * drops them all. Popups are kept oldest-first in one queue, which new popups also read while
 * being built so they can move clear of existing ones. getInstance creates one shared instance on
 * first use.
 */
package com.cymeza.monkeyufo.logic;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.Bitmaps;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.engine.physics.Vector2D;

import java.util.LinkedList;
import java.util.Queue;

public class FloatingScores
{
	public FloatingScores()
	{}
	
	/**
	 * Added to each popup's position once per update, so a popup drifts up (negative y) and
	 * slightly right; over its 40 steps it moves 4 units right and 40 units up in world units.
	 */
	private static final Vector2D floatingDirection = new Vector2D(0.1f, -1);
	
	/**
	 * FIFO order matters: all popups live the same number of steps, so the head of the queue is
	 * always the first to finish.
	 */
	Queue<FloatingMessage> floatingMessages = new LinkedList<FloatingMessage>();
	
	public interface Operator
	{
		int PLUS = 0;
		int MINUS = 1;
		int MULTIPLY = 2;
		int DIVIDE = 3;
		
		/**
		 * Count of operator codes; valid codes are 0 to NUM_OF - 1.
		 */
		int NUM_OF = 4;
	}
	
	public interface Icon
	{
		int HP = 0;
		int FUEL = 1;
		/**
		 * Any code other than HP or FUEL draws no icon.
		 */
		int NONE = -1;
	}
	
	/** Make a message that will float up. Pass Icon.NONE as nIcon to show no icon. */
	public void createMessage(int nIcon, int nOperator, float fValue, Point2D worldPos)
	{
		// The value must be non-negative because rendering turns every character except the dot
		// into a digit index by subtracting '0'.
		assert(fValue >= 0);
		floatingMessages.add(new FloatingMessage(nIcon, nOperator, fValue, worldPos));
	}
	
	/** Advance all messages and drop the oldest one once its animation has finished. */
	public void update()
	{
        // At most one finished popup is removed per call, so popups created in the same frame
        // finish together but leave on successive calls, with their counters going below zero
        // meanwhile.
        for(FloatingMessage message : floatingMessages)
        {
        	message.update();
        }
        
        FloatingMessage firstMessage = floatingMessages.peek();
        if (firstMessage != null && firstMessage.nRemainingAnimationSteps <= 0)
        {
        	floatingMessages.poll();
        }
	}
	
	public void render(Canvas canvas)
	{
		if (canvas != null)
		{
	        for(FloatingMessage message : floatingMessages)
	        {
	        	message.render(canvas);
	        }
		}
	}
	
	public void stop()
	{
		floatingMessages.clear();
	}
	
	private static final int ANIMATION_STEPS = 40;
	
	private class FloatingMessage
	{
		int nIcon = Icon.NONE;
		int nOperator;
		float fValue;
		Point2D worldPos; 
		

		int nRemainingAnimationSteps = ANIMATION_STEPS; 
		
		
		FloatingMessage(int nIcon, int nOperator, float fValue, Point2D worldPos)
		{
			if (this.nOperator < 0 || this.nOperator >= Operator.NUM_OF)
			{
				throw new RuntimeException("Unknow operator " + nOperator + " in message");
			}
			this.nIcon = nIcon;
			this.nOperator = nOperator;
			this.fValue = fValue;
			// Copied so that moving this popup does not move the caller's point.
			this.worldPos = new Point2D(worldPos);
			makeSureDoesntIntersectWithOtherMessages();
		}
		
		/** Make sure this message does not intersect with other messages.
		 * When a message is created, be sure to make it not intersect with 
		 * other messages.
		 */
		private void makeSureDoesntIntersectWithOtherMessages()
		{
			//if another message is close to this one, shift this one next to it
			final float minHeight = Bitmaps.abmpNumber[0].getHeight();
			// Runs before this popup is added to the queue, so it is compared only with older
			// popups, oldest first, using its position as already shifted by earlier matches.
			// Example with digit height 20: an old popup at (100, 200) and a new one at (110, 205)
			// overlap, so the new one moves to (115, 220), just below.
			for (FloatingMessage msg : floatingMessages)
			{
				if (Math.abs(msg.worldPos.x - worldPos.x) < 50 &&
						Math.abs(msg.worldPos.y - worldPos.y) < Bitmaps.abmpNumber[0].getHeight())
				{
					worldPos.x += 5;
					worldPos.y = msg.worldPos.y + minHeight;
				}
			}
		}
		
		
		void update()
		{
			--nRemainingAnimationSteps;
			// translate is assumed to add the vector to the point in place, as the drift relies on
			// it.
			worldPos.translate(floatingDirection);
		}
		
		void render(Canvas canvas)
		{
			if (canvas != null)
			{
				// World coordinates are scaled and then offset by the camera to get screen pixels.
				int nLeft = (int)(worldPos.x * App.fGlobalScaling - Sprite.nCameraX);
				int nTop = (int)(worldPos.y * App.fGlobalScaling - Sprite.nCameraY);
                
        		Bitmap bmpIcon = null;
                if (nIcon == Icon.HP)
                {
                	bmpIcon = Bitmaps.bmpHPFull;
                }
                else if (Icon.FUEL == nIcon)
                {
                	bmpIcon = Bitmaps.bmpFuelIcon;
                }
                if (bmpIcon != null)
                {
                	canvas.drawBitmap(bmpIcon, nLeft, nTop, Bitmaps.paint);
                	// Each drawn part moves the left edge right by its width, so icon, sign and
                	// digits sit side by side.
                	nLeft += bmpIcon.getWidth();
                }
                
                Bitmap bmpOperator = null;
                // Chooses the normal or the red digit set; multiplying by at least 1 counts as
                // good, by less than 1 as bad.
                boolean isOperatorGood = false;
                {
                	if (nOperator == Operator.PLUS)
                	{
                		bmpOperator = Bitmaps.bmpNumberPlus;
                		isOperatorGood = true;
                	}
                	else if (nOperator == Operator.MINUS)
                	{
                		bmpOperator = Bitmaps.bmpRedNumberMinus;
                		isOperatorGood = false;
                	}
                	else if (nOperator == Operator.MULTIPLY)
                	{
                		if (fValue >= 1.0f)
                		{
                			isOperatorGood = true;
                			bmpOperator = Bitmaps.bmpNumberMultiply;
                		}
                		else
                		{
                			isOperatorGood = false;
                			bmpOperator = Bitmaps.bmpRedNumberMultiply;
                		}
                	}
                	else if (nOperator == Operator.DIVIDE)
                	{
                		bmpOperator = Bitmaps.bmpRedNumberDivide;
                		isOperatorGood = false;
                	}
                	else
                	{
                		assert(false);
                	}
                }
                canvas.drawBitmap(bmpOperator, nLeft, nTop, Bitmaps.paint);
                nLeft += bmpOperator.getWidth();
	                    
                // Values within 0.1 of a whole number print as that whole number, for example 2.95
                // gives 3.
                float fAfterComma = fValue - Math.round(fValue);
                if (fAfterComma < 0.1f && fAfterComma > -0.1f)
                {
                	long nValue = Math.round(fValue);
                    String sValue = "" + nValue;
            		for (int nChar = 0; nChar < sValue.length(); ++nChar)
            		{
            			char c = sValue.charAt(nChar);
            			
            			int nDigitVal = c - '0';
            			
            	        Bitmap bitmap = isOperatorGood?Bitmaps.abmpNumber[nDigitVal]:Bitmaps.abmpRedNumber[nDigitVal];
            			canvas.drawBitmap(bitmap, nLeft, nTop, Bitmaps.paint);
            			nLeft += isOperatorGood?Bitmaps.abmpNumber[nDigitVal].getWidth():Bitmaps.abmpRedNumber[nDigitVal].getWidth();
            		}
                }
                else
                {
                	// Otherwise the float's text is drawn up to one digit after the dot, for
                	// example 1.25 shows as 1.2.
                	String sValue = "" + fValue;
                	int nDigitsAfterCommaLeftToShow = 0;
            		for (int nChar = 0; nChar < sValue.length(); ++nChar)
            		{
            			char c = sValue.charAt(nChar);
            			
            			if (c == '.')
            			{
            				Bitmap bitmap = isOperatorGood?Bitmaps.bmpNumberDot:Bitmaps.bmpRedNumberDot;
            				canvas.drawBitmap(bitmap, nLeft, nTop, Bitmaps.paint);
            				nLeft += isOperatorGood?Bitmaps.bmpNumberDot.getWidth():Bitmaps.bmpRedNumberDot.getWidth();
            				nDigitsAfterCommaLeftToShow = 1;
            			}
            			else
            			{
                			int nDigitVal = c - '0';

            				Bitmap bitmap = isOperatorGood?Bitmaps.abmpNumber[nDigitVal]:Bitmaps.abmpRedNumber[nDigitVal];
	            	        canvas.drawBitmap(bitmap, nLeft, nTop, Bitmaps.paint);
	            			nLeft += isOperatorGood?Bitmaps.abmpNumber[nDigitVal].getWidth():Bitmaps.abmpRedNumber[nDigitVal].getWidth();
	            			// Only counts down after a dot has been seen, so digits before the dot
	            			// are never cut off.
	            			if (nDigitsAfterCommaLeftToShow > 0 && --nDigitsAfterCommaLeftToShow == 0)
	            			{
	            				break;
	            			}
            			}
            		}
            				
                }

	        }
		}
	}

	private static FloatingScores instance = null;
	/**
	 * Created on first call and reused after that.
	 */
	public static FloatingScores getInstance()
	{
		if (instance == null)
		{
			instance = new FloatingScores();
		}
		return instance;
	}
}
