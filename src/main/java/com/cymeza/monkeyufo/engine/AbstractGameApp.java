/*
 * Application base class that records itself as a static instance, sets up ResourcesManager and
 * GameAudio, and loads the accelerometer setting into a static flag. It also turns frame and
 * update rates into millisecond intervals stored in GAME_PREFS. AbstractGameActivity reads that
 * flag and the update interval when it resumes.
 */
package com.cymeza.monkeyufo.engine;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;

import java.util.HashMap;

public abstract class AbstractGameApp extends Application {
	public static final String GAME_PREFS = "GAME_PREFS";
	
	private static AbstractGameApp instance;
	
	public static final boolean DEBUG = false;
	
	/**
	 * Overwritten in onCreate from the USE_ACCELEROMETER preference (default false) and forced
	 * false below API 8; AbstractGameActivity takes the wake lock and registers the accelerometer
	 * only when this is true.
	 */
	public static boolean bUseAccelerometer = true;
	public static float fGlobalScaling = 1.0f;
	public static int XDPI_SCALE_FACTOR = 2;
	
	@Override
	public void onCreate() {
		System.gc ();
		
		super.onCreate();
		
		instance = this;
		
		ResourcesManager.initializeInstance(this);
		GameAudio.initialize(this.getApplicationContext());
		
		//Set the user settings
		final SharedPreferences prefs = getSharedPreferences(AbstractGameApp.GAME_PREFS, Context.MODE_PRIVATE);
		AbstractGameApp.bUseAccelerometer = prefs.getBoolean("USE_ACCELEROMETER", false);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			/* The accelerometer is not used below API level 8. */
			bUseAccelerometer = false;
		}
	}
	
	public void setDesiredFPS(float fDesiredFPS) {
		// Example: 30 FPS gives (long)(1000/30.0) = 33 ms, truncated rather than rounded.
		long nDesiredMsecBtwRepaints = (long) (1000./fDesiredFPS);
		//Store this in the preferences so it can be read later.
		final SharedPreferences prefs = this.getSharedPreferences(AbstractGameApp.GAME_PREFS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("nDesiredMsecBtwRepaints", nDesiredMsecBtwRepaints);
		editor.commit();
	}
	
	public void setUpdateRate(float fDesiredUpdateRate) {
		// Example: 20 updates per second gives 50 ms. AbstractGameActivity reads this key in
		// onResume, so a new rate takes effect on the next resume.
		long nDesiredMsecBtwUpdates = (long) (1000./fDesiredUpdateRate);
		//Store this in the preferences so it can be read later.
		final SharedPreferences prefs = this.getSharedPreferences(AbstractGameApp.GAME_PREFS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("nDesiredMsecBtwUpdates", nDesiredMsecBtwUpdates);
		editor.commit();
	}

	public static Typeface fontCommon;
	
	public static Typeface fontHeader;
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return instance;
	}
	
	protected abstract int[] getSoundResIds();
	
	/** Raw XML resources that ResourcesManager loads into the custom resources at start-up. */
	protected abstract int[] getDefaultCustomResources();
	
	@SuppressWarnings("rawtypes")
	protected abstract HashMap<String, Class<? extends XMLSerializable>> getClassTags();

	@SuppressWarnings("rawtypes")
	protected abstract HashMap<String, Class<? extends XMLSerializable>> getClassContainerTags();
}
