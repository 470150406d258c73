/*
 * Application subclass that sets up process-wide state before any screen runs. It gives the engine
 * base class the XML tag-to-class maps, the raw resource list and the sound ids to load. It then
 * creates or restores a stored device identifier, loads the shared bitmaps and fonts, and copies
 * saved settings into static fields of Game. In onCreate, super.onCreate() runs before
 * Bitmaps.initialize and the font loading. Other code reads the static fields here without needing
 * an instance.
 */
package com.cymeza.monkeyufo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.cymeza.monkeyufo.engine.AbstractGameApp;
import com.cymeza.monkeyufo.engine.SpriteTypeGroup;
import com.cymeza.monkeyufo.engine.XMLSerializable;
import com.cymeza.monkeyufo.entities.AreaEffectorType;
import com.cymeza.monkeyufo.entities.GoodieType;
import com.cymeza.monkeyufo.entities.JetEngineType;
import com.cymeza.monkeyufo.entities.LanderType;
import com.cymeza.monkeyufo.entities.LandingPlatformType;
import com.cymeza.monkeyufo.entities.MobType;
import com.cymeza.monkeyufo.entities.ObstacleType;
import com.cymeza.monkeyufo.entities.SceneryElementType;
import com.cymeza.monkeyufo.entities.WallpaperType;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.EngineControlButton;
import com.cymeza.monkeyufo.logic.Game;

import java.util.HashMap;
import java.util.Locale;

public class App extends AbstractGameApp {

    public static String TAG = "MonkeyUFO";
    public static final String PREFS = "PREFS";

    /**
     * Maps the XML element name of a single entry to the class that deserializes it.
     * classContainerTags maps the plural wrapper element to the same class, so each of the eleven
     * types is registered under both a singular and a plural tag.
     */
    static HashMap<String, Class<? extends XMLSerializable>> classTags = new HashMap<String, Class<? extends XMLSerializable>>();
    static HashMap<String, Class<? extends XMLSerializable>> classContainerTags;
    static {
        classTags.put("sprite_type_group", SpriteTypeGroup.class);
        classTags.put("goodie_type", GoodieType.class);
        classTags.put("lander_type", LanderType.class);
        classTags.put("obstacle_type", ObstacleType.class);
        classTags.put("mob_type", MobType.class);
        classTags.put("scenery_element_type", SceneryElementType.class);
        classTags.put("landing_platform_type", LandingPlatformType.class);
        classTags.put("engine_button_type", EngineControlButton.Type.class);
        classTags.put("jet_engine_type", JetEngineType.class);
        classTags.put("area_effector_type", AreaEffectorType.class);
        classTags.put("wallpaper_type", WallpaperType.class);

        classContainerTags = new HashMap<String, Class<? extends XMLSerializable>>();
        classContainerTags.put("sprite_type_groups", SpriteTypeGroup.class);
        classContainerTags.put("goodie_types", GoodieType.class);
        classContainerTags.put("lander_types", LanderType.class);
        classContainerTags.put("obstacle_types", ObstacleType.class);
        classContainerTags.put("mob_types", MobType.class);
        classContainerTags.put("scenery_element_types", SceneryElementType.class);
        classContainerTags.put("landing_platform_types", LandingPlatformType.class);
        classContainerTags.put("engine_button_types", EngineControlButton.Type.class);
        classContainerTags.put("jet_engine_types", JetEngineType.class);
        classContainerTags.put("area_effector_types", AreaEffectorType.class);
        classContainerTags.put("wallpaper_types", WallpaperType.class);
    }
    
    public static String sDeviceID = null;
    
    /**
     * Language codes, as returned by Locale.getLanguage, for which the custom fonts are not loaded
     * and fontCommon and fontHeader are set to null instead.
     */
    public static String[] LOCALES_UNSUPPORTED_BY_FONTS = {"vi"};
    
    /**
     * Starts true and is overwritten in onCreate from the SHOW_ADS preference, whose default is
     * also true.
     */
    public static boolean bShowAds = true;
	
	public App() {
		super();
	}
	
	@Override
	protected int[] getDefaultCustomResources() {
		// Eleven raw resources, whose names match the eleven plural tags in classContainerTags.
		return new int[] {R.raw.sprite_type_groups,
						R.raw.goodie_types,
						R.raw.engine_button_types,
						R.raw.jet_engine_types,
						R.raw.lander_types,
						R.raw.landing_platform_types,
						R.raw.obstacle_types,
						R.raw.mob_types,
						R.raw.scenery_element_types,
						R.raw.area_effector_types,
						R.raw.wallpaper_types};
	}
	
    protected HashMap<String, Class<? extends XMLSerializable>> getClassTags() {
        return classTags;
    }
    
    protected HashMap<String, Class<? extends XMLSerializable>> getClassContainerTags() {
        return classContainerTags;
    }
	
    protected int[] getSoundResIds() {
    	return SFX.RES_ID;
    }
    
    private static final String GOOGLE_TRACKER = "UA-XXXXXXXX-X";
    private static Tracker tracker;
    /**
     * Lazily creates a single Tracker held in a static field, so every caller in the process gets
     * the same one. Automatic activity tracking is switched on only when it is first created.
     */
    public Tracker getAnalTracker() {
    	
    	if (tracker == null) {
        	tracker = GoogleAnalytics.getInstance(this).newTracker(GOOGLE_TRACKER);
        	tracker.enableAutoActivityTracking(true);
    	}
    	return tracker;
    }
    
	@Override
    public void onCreate() {
		
		// The device id lives in the GAME_PREFS file, which is separate from the PREFS file read
		// further down.
		SharedPreferences prefs = getSharedPreferences("GAME_PREFS", Context.MODE_PRIVATE);
		sDeviceID = prefs.getString("DEVICE_UNIQUE_ID", null);
		// The id is computed only when none is stored. After the commit, every later start reuses
		// the stored value even if the Build values have changed.
		if (sDeviceID == null) {
			String sPrefix = "79";
			// The id is "79" followed by 13 digits, each the last digit of one Build string's
			// length. For example, a MODEL of 12 characters contributes 2, so a complete id is 15
			// characters long.
			sDeviceID = sPrefix +
				(Build.MODEL.length() % 10) +
				(Build.PRODUCT.length() % 10) +
				(Build.TAGS.length() % 10) +
				(Build.TYPE.length() % 10) +
				(Build.BOARD.length() % 10) +
				(Build.BRAND.length() % 10) +
				(Build.DISPLAY.length() % 10) +
				(Build.HOST.length() % 10) +
				(Build.ID.length() % 10) +
				(Build.MANUFACTURER.length() % 10) +
				(Build.CPU_ABI.length() % 10) +
				(Build.DEVICE.length() % 10) +
				(Build.USER.length() % 10);
			
			SharedPreferences.Editor spEdit = prefs.edit();
			spEdit.putString("DEVICE_UNIQUE_ID", sDeviceID);
			// commit writes synchronously, so the id is on disk before startup continues.
			spEdit.commit();
		}
		
		System.gc();
		
        super.onCreate();
        Bitmaps.initialize(this);
		// Each call rechecks the locale. For a language listed in LOCALES_UNSUPPORTED_BY_FONTS,
		// both fonts become null rather than a loaded Typeface.
		fontCommon = areFontsSupportedForCurLocale() ? Typeface.createFromAsset(getAssets(), "BuxtonSketch.ttf") : null;
		fontHeader = areFontsSupportedForCurLocale() ? Typeface.createFromAsset(getAssets(), "segoeprb.ttf") : null;
		
		// The settings below are written to PREFS by the screens that change them.
		prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A stored value outside 0..NUM_OF-1 falls back to EASY, so after this step the difficulty
		// is a valid index into arrays sized by NUM_OF, such as Bitmaps.abmpLevelDifficulty.
		Game.nGameDifficulty = prefs.getInt("GAME_DIFFICULTY", Constants.GameDifficulty.EASY);
		if (Game.nGameDifficulty < 0 || Game.nGameDifficulty >= Constants.GameDifficulty.NUM_OF)
			Game.nGameDifficulty = Constants.GameDifficulty.EASY;
		
		Game.bIsShadowModeOn = prefs.getBoolean("SHADOW_MODE_ON", false);

        bShowAds = prefs.getBoolean("SHOW_ADS", true);
    }
	
	/**
	 * Compares only the language part of the default locale, so any region variant of a listed
	 * language, for example vi with any country, is treated as unsupported.
	 */
	boolean areFontsSupportedForCurLocale() {
		String sCurLanguage = Locale.getDefault().getLanguage();
		for (String s : LOCALES_UNSUPPORTED_BY_FONTS)
			if (sCurLanguage.equals(s))
				return false;
		
		return true;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
