/*
 * Caches the bitmaps used by the game's HUD and menus in static fields and draws integers as rows
 * of digit images. initialize fills the fields from the shared ResourcesManager instance, and
 * App.onCreate calls it. Every Bitmap field starts null, so initialize has to run before any draw
 * method or field is used. The three draw methods run the same layout loop and differ only in
 * which digit set and minus sign they use.
 */
package com.cymeza.monkeyufo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.logic.Constants;

public class Bitmaps {

	/**
	 * One anti-aliased Paint reused by every draw call below.
	 */
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// Digits
	final public static int[] NUMBERS = { R.drawable.number_0,
											R.drawable.number_1,
											R.drawable.number_2,
											R.drawable.number_3,
											R.drawable.number_4,
											R.drawable.number_5,
											R.drawable.number_6,
											R.drawable.number_7,
											R.drawable.number_8,
											R.drawable.number_9 };
	
	/**
	 * Like NUMBERS and SMALL_NUMBERS, this is indexed by digit value: entry 7 is the image for 7.
	 * The draw methods depend on this order.
	 */
	final public static int[] RED_NUMBERS = { R.drawable.red_number_0,
											R.drawable.red_number_1,
											R.drawable.red_number_2,
											R.drawable.red_number_3,
											R.drawable.red_number_4,
											R.drawable.red_number_5,
											R.drawable.red_number_6,
											R.drawable.red_number_7,
											R.drawable.red_number_8,
											R.drawable.red_number_9 };
	final public static int[] SMALL_NUMBERS = { R.drawable.small_number_0,
											R.drawable.small_number_1,
											R.drawable.small_number_2,
											R.drawable.small_number_3,
											R.drawable.small_number_4,
											R.drawable.small_number_5,
											R.drawable.small_number_6,
											R.drawable.small_number_7,
											R.drawable.small_number_8,
											R.drawable.small_number_9 };
	
	/**
	 * Decoded digit bitmaps, using the same index as the id arrays. They hold nulls until
	 * initialize fills them.
	 */
	public static Bitmap[] abmpNumber = new Bitmap[10];
	public static Bitmap[] abmpRedNumber = new Bitmap[10];
	public static Bitmap[] abmpSmallNumber = new Bitmap[10];
	
	// N u m b e r s
	public static Bitmap bmpNumberMinus, bmpNumberPlus, bmpNumberMultiply, bmpNumberDivide, bmpNumberDot;
	public static Bitmap bmpRedNumberMinus, bmpRedNumberPlus, bmpRedNumberMultiply, bmpRedNumberDivide, bmpRedNumberDot;
	public static Bitmap bmpSmallNumberMinus, bmpSmallNumberPlus, bmpSmallNumberMultiply, bmpSmallNumberDivide, bmpSmallNumberDot;
	
	// B a r s
	public static Bitmap bmpFuelFull, bmpFuelEmpty;
	public static Bitmap bmpHPFull, bmpHPEmpty;
	public static Bitmap bmpShouldLand;
	public static Bitmap bmpFuelIcon;
	public static Bitmap bmpBarBuffSecsLeft;
	
	public static Bitmap bmpDeleteSprite;
	public static Bitmap bmpBrackets;
	public static Bitmap bmpButton_60_40;
	
	/**
	 * These are sized from the Constants counts, so the loops in initialize fill every slot. They
	 * are indexed by award or difficulty value.
	 */
	public static Bitmap[] abmpSmallAward = new Bitmap[Constants.LevelAward.NUM_OF];
	public static Bitmap[] abmpLevelDifficulty = new Bitmap[Constants.GameDifficulty.NUM_OF];
	public static Bitmap bmpSortAscending, bmpSortDescending;
	
	public static void initialize(Context ctx) {
		
		ResourcesManager resMgr = ResourcesManager.getInstance();
		
		// Each digit's image is stored at the index equal to its value, so ch - '0' in the draw
		// methods selects the right bitmap.
		for (int i = 0; i <= 9; i++) {
			abmpNumber[i] =  resMgr.getBitmap(NUMBERS[i]);
			abmpRedNumber[i] =  resMgr.getBitmap(RED_NUMBERS[i]);
			abmpSmallNumber[i] =  resMgr.getBitmap(SMALL_NUMBERS[i]);
		}
		
		bmpNumberMinus = resMgr.getBitmap(R.drawable.number_minus);
		bmpNumberPlus = resMgr.getBitmap(R.drawable.number_plus);
		bmpNumberMultiply = resMgr.getBitmap(R.drawable.number_multiply);
		bmpNumberDivide = resMgr.getBitmap(R.drawable.number_divide);
		bmpNumberDot = resMgr.getBitmap(R.drawable.number_dot);
		bmpRedNumberMinus = resMgr.getBitmap(R.drawable.red_number_minus);
		bmpRedNumberPlus = resMgr.getBitmap(R.drawable.red_number_plus);
		bmpRedNumberMultiply = resMgr.getBitmap(R.drawable.red_number_multiply);
		bmpRedNumberDivide = resMgr.getBitmap(R.drawable.red_number_divide);
		bmpRedNumberDot = resMgr.getBitmap(R.drawable.red_number_dot);
		bmpSmallNumberMinus = resMgr.getBitmap(R.drawable.small_number_minus);
		bmpSmallNumberPlus = resMgr.getBitmap(R.drawable.small_number_plus);
		bmpSmallNumberMultiply = resMgr.getBitmap(R.drawable.small_number_multiply);
		bmpSmallNumberDivide = resMgr.getBitmap(R.drawable.small_number_divide);
		bmpSmallNumberDot = resMgr.getBitmap(R.drawable.small_number_dot);
		
		bmpFuelFull = resMgr.getBitmap(R.drawable.trunk_full);
		bmpFuelEmpty = resMgr.getBitmap(R.drawable.trunk_empty);
		bmpHPFull = resMgr.getBitmap(R.drawable.hp_full);
		bmpHPEmpty = resMgr.getBitmap(R.drawable.hp_empty);
		bmpShouldLand = resMgr.getBitmap(R.drawable.should_land);
		
		// The fuel icon reuses the fuel canister goodie's idle image.
		bmpFuelIcon = resMgr.getBitmap(R.drawable.goodie_fuel_canister_idle);
		bmpBarBuffSecsLeft = resMgr.getBitmap(R.drawable.bar_buff_secs_left);
		
		bmpDeleteSprite = resMgr.getBitmap(R.drawable.btn_delete_sprite);
		bmpBrackets = resMgr.getBitmap(R.drawable.brackets);
		
		bmpButton_60_40 = resMgr.getBitmap(R.drawable.btn_60_40_normal);
		
		// The ids come from the per-award and per-difficulty tables in Constants, so those tables
		// need at least NUM_OF entries each.
		for (int nAward = 0; nAward < Constants.LevelAward.NUM_OF; nAward++)
			abmpSmallAward[nAward] = resMgr.getBitmap(Constants.LevelAward.SMALL_IMAGE[nAward]);
		
		for (int nDifficulty = 0; nDifficulty < Constants.GameDifficulty.NUM_OF; nDifficulty++)
			abmpLevelDifficulty[nDifficulty] = resMgr.getBitmap(Constants.GameDifficulty.IMG[nDifficulty]);
		
		bmpSortAscending = resMgr.getBitmap(R.drawable.sort_ascending);
		bmpSortDescending = resMgr.getBitmap(R.drawable.sort_descending);
	}
	
	/**
	 * Draws nValue left to right, with (xPos, yPos) as the top-left of the first glyph. x advances
	 * by each glyph's own width, so digits of different widths pack edge to edge. For example, -42
	 * draws the minus, then 4, then 2. A null canvas draws nothing.
	 */
	public static void drawInt(int nValue, Canvas c, int xPos, int yPos) {
		if (c != null) {
			// Converting through a string handles the sign. Integer.MIN_VALUE becomes "-" followed
			// by ten digits, with no negation that could overflow.
			String s = "" + nValue;
			int x = xPos;
			for (int i = 0; i < s.length(); i++) {
				final char ch = s.charAt(i);
				if (ch == '-') {
					c.drawBitmap(Bitmaps.bmpNumberMinus, x, yPos, paint);
					x += Bitmaps.bmpNumberMinus.getWidth();
				} else {
					// An int's decimal string contains only '-' and '0'..'9', so ndx here is
					// always in 0..9.
					int ndx = ch - '0';
					final Bitmap bmpDigit = Bitmaps.abmpNumber[ndx];
					c.drawBitmap(bmpDigit, x, yPos, paint);
					x += bmpDigit.getWidth();
				}
			}
		}
	}
	
	/**
	 * Uses the same layout as drawInt, with the red digit set and the red minus sign.
	 */
	public static void drawIntRed(int nValue, Canvas c, int xPos, int yPos) {
		if (c != null) {
			String s = "" + nValue;
			int x = xPos;
			for (int i = 0; i < s.length(); i++) {
				final char ch = s.charAt(i);
				if (ch == '-') {
					c.drawBitmap(Bitmaps.bmpRedNumberMinus, x, yPos, paint);
					x += Bitmaps.bmpRedNumberMinus.getWidth();
				} else {
					int ndx = ch - '0';
					final Bitmap bmpDigit = Bitmaps.abmpRedNumber[ndx];
					c.drawBitmap(bmpDigit, x, yPos, paint);
					x += bmpDigit.getWidth();
				}
			}
		}
	}
	
	/**
	 * Uses the same layout as drawInt, with the small digit set; yPos is still the top edge of
	 * each glyph.
	 */
	public static void drawSmallInt(int nValue, Canvas c, int xPos, int yPos) {
		if (c != null) {
			String s = "" + nValue;
			int x = xPos;
			for (int i = 0; i < s.length(); i++) {
				final char ch = s.charAt(i);
				if (ch == '-') {
					c.drawBitmap(Bitmaps.bmpSmallNumberMinus, x, yPos, paint);
					x += Bitmaps.bmpSmallNumberMinus.getWidth();
				} else {
					int ndx = ch - '0';
					final Bitmap bmpDigit = Bitmaps.abmpSmallNumber[ndx];
					c.drawBitmap(bmpDigit, x, yPos, paint);
					x += bmpDigit.getWidth();
				}
			}
		}
	}
}
