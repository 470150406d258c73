/*
 * Returns the first index whose SFX.STR entry equals the name, so "sfx_fan" gives 21. Any unknown
 * name throws a RuntimeException.
 */
package com.cymeza.monkeyufo;

public class SFXUtils {
 	public static int getSfxIndexByName(String strSound) {
 		for (int nSound = 0; nSound < SFX.NUM_OF; nSound++) {
 			if (SFX.STR[nSound].equals(strSound)) {
 				return nSound;
 			}
 		}
 		throw new RuntimeException("Unknown sound '" + strSound + "'. Make sure it is listed in SFX.STR and SFX constants");
 	}
}
