/*
 * Runs the game's start menu: onCreate wires each menu button, asks whether to enable sound and
 * music, counts launches for a periodic rating survey, sets up the ad banner and checks Google
 * Play services. Audio state lives in static GameAudio flags. The toggle methods flip these flags
 * and show them on the two static button fields, which are bound only between onCreate or onResume
 * and onPause. The bShouldStopBgMusicOnPause flag lets the menu music keep playing when the user
 * moves to another screen of the game, and onResume sets it back. Settings and one-time markers
 * are kept in the "PREFS" shared preferences file.
 */
package com.cymeza.monkeyufo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cymeza.monkeyufo.engine.FacebookPostingActivity;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.ads.AdsFactory;
import com.cymeza.monkeyufo.engine.ads.AdsHelper;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;

/**
 * Main launch activity.
 */
public class StartScreenActivity extends FacebookPostingActivity
{
	/**
	 * Static so updateSoundToggleButton and updateMusicToggleButton can be called without an
	 * instance; onPause sets both to null, so those calls do nothing while this screen is paused,
	 * and onResume looks them up again.
	 */
	private static Button btnSoundToggle = null, btnMusicToggle = null;
	
	/**
	 * True by default; cleared just before starting another screen of the game so onPause leaves
	 * the menu music playing, and set back to true at the end of onResume.
	 */
	private boolean bShouldStopBgMusicOnPause = true;
	
	/**
	 * Analytics tracker taken from the App object; the buttons and the sound and music toggles
	 * send their hits through it.
	 */
	Tracker tracker;
	
	/**
	 * Bound to the banner container in onCreate; onResume and onDestroy can hide it later.
	 */
	AdsHelper adsHelper;
	
	
	//////////////////////////////////////////////////////////////////////////////////////////
    @Override public void onCreate(Bundle savedInstanceState) 
    {
    	System.gc();
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.start_screen);
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);

    	// Screen density as a multiplier of the 160 dpi baseline, for example 2.0 on a 320 dpi
    	// screen, stored globally for scaling.
    	App.fGlobalScaling = metrics.density;
    	
    	//load tracker
    	tracker = ((App) getApplication()).getAnalTracker();
    	
    	// Each menu button plays the click sound and logs a screen view before acting; the ones
    	// that open another screen of the game first clear bShouldStopBgMusicOnPause.
    	findViewById(R.id.btn_start_game).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0)
			{
				GameAudio.playSound(SFX.BUTTON_CLICK);
				tracker.send(new HitBuilders.AppViewBuilder().set("/startGame", "/startGame").build());
				// Keeps the menu music running while the shop screen opens; onPause would
				// otherwise stop it.
				bShouldStopBgMusicOnPause = false;
				startActivity(new Intent(StartScreenActivity.this, ShopActivity.class));
			}
		});
    	
    	findViewById(R.id.btn_credits).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				GameAudio.playSound(SFX.BUTTON_CLICK);
				tracker.send(new HitBuilders.AppViewBuilder().set("/credits", "/credits").build());
				bShouldStopBgMusicOnPause = false;
				showCredits();
			}
		});
    	
    	findViewById(R.id.btn_editor).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				tracker.send(new HitBuilders.AppViewBuilder().set("/createLevels", "/createLevels").build());
				GameAudio.playSound(SFX.BUTTON_CLICK);
				bShouldStopBgMusicOnPause = false;
				startActivity(new Intent(StartScreenActivity.this, EditLevelSelectorActivity.class));
			}
		});
    	
    	findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
    		
			@Override public void onClick(View v)
			{
				tracker.send(new HitBuilders.AppViewBuilder().set("/facebook", "/facebook").build());
				GameAudio.playSound(SFX.BUTTON_CLICK);
				
				SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
				
				// The flag only decides whether to warn first; the popup's OK still posts again,
				// so this check never blocks a post.
				boolean bHasAlreadyPostedOnFacebook = prefs.getBoolean("HAS_POSTED_ON_FACEBOOK_2", false);
				
				if (! bHasAlreadyPostedOnFacebook)
					postGenericAdOnFacebook();
				else
				{
					Utils.showStyledPopup(
						StartScreenActivity.this,
						0,
						R.string.STR_ALREADY_POSTED_ON_FACEBOOK,
						R.string.STR_OK,
						new View.OnClickListener() {
							@Override public void onClick(View v)
							{
								Utils.dismissPopup();
								postGenericAdOnFacebook();
							}
						},
						R.string.STR_CANCEL,
						new View.OnClickListener() {
							@Override public void onClick(View v)
							{
								Utils.dismissPopup();
							}
						});
				}
			}
		});
    	
    	btnSoundToggle = (Button) findViewById(R.id.btn_sound_toggle);
    	
    	btnSoundToggle.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				toggleSound();
			}
		});
    	
    	btnMusicToggle = (Button) findViewById(R.id.btn_music_toggle);
    	
    	btnMusicToggle.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				toggleMusic();
			}
		});
    	
    	findViewById(R.id.btn_ufo_control_setup).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				GameAudio.playSound(SFX.BUTTON_CLICK);
				doUFOControlSetup();
			}
		});
    	
    	findViewById(R.id.btn_shadow_mode_toggle).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				GameAudio.playSound(SFX.BUTTON_CLICK);
				
				SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
				
				boolean bIsShadowModeOn = prefs.getBoolean("SHADOW_MODE_ON", false);
				// Flips the stored setting; commit writes it synchronously, so
				// updateShadowModeToggleButton, which rereads the preference, sees the new value.
				if (! bIsShadowModeOn)
					bIsShadowModeOn = true;
				else
					bIsShadowModeOn = false;
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("SHADOW_MODE_ON", bIsShadowModeOn);
				editor.commit();
				
				updateShadowModeToggleButton();
				
				// The tutorial popup appears only when shadow mode is turned on, not when it is
				// turned off.
				if ((! isFinishing()) && bIsShadowModeOn)
					Utils.showStyledPopup(StartScreenActivity.this, getString(R.string.STR_TUTORIAL_SHADOW_MODE));
			}
		});
    	
    	// Resets both audio flags to off on every creation of this activity and asks the user
    	// whether to turn them on.
    	askSoundAndMusicTurnOn();
    	
    	//check number of times this app was launched already, every 4th time ask user about feedback
    	checkNumAppLaunches();
    	
        // ad
        adsHelper = AdsFactory.getAdsHelper(this, R.id.container_admob_start_menu);
        // App.bShowAds decides whether the banner is shown or hidden on this screen.
        if(App.bShowAds) 
        {
        	adsHelper.showAd();
        	
        }
        else 
        {
        	adsHelper.hideAd();
        }
        
    	//check google play services
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) 
        {
            // Cancelling the error dialog closes the start screen.
            Dialog dlgError = GooglePlayServicesUtil.getErrorDialog(status, this, 0, new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			});
            // No dialog comes back for an error that has no resolution.
            if (dlgError != null)
                dlgError.show();
        }
    }
    
    /**
     * Hands the wall text, a store link built from this package name, and a picture to the
     * inherited postOnFacebook; success comes back through onPostedOnFacebook.
     */
    private void postGenericAdOnFacebook()
    {
    	postOnFacebook(
    		/*description*/getString(R.string.STR_AD_FACEBOOK_WALL),
    		/*link name*/ getString(R.string.app_name),
    		/*link */"http://play.google.com/store/apps/details?id=" + getPackageName(),
    		/*caption*/ getString(R.string.app_name),
    		/*picture*/ "https://lh4.ggpht.com/G6tC0Wg1fU_SW7KRADg8Qjkhg6pAglznGwGbHIInzFv7aRMadpKJ-lveGFl34sBJT2k=w124");
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override public void onResume()
    {
    	super.onResume();
    	
    	System.gc();
    	
    	updateShadowModeToggleButton();
    	updateUFOControlSetupButton();

    	// Looks the buttons up again because onPause set the static fields to null.
    	btnSoundToggle = (Button) findViewById(R.id.btn_sound_toggle);
    	btnMusicToggle = (Button) findViewById(R.id.btn_music_toggle);
    	
    	updateMusicToggleButton();
    	updateSoundToggleButton();
    	// Only hides the banner here; it is shown only in onCreate.
    	if(!App.bShowAds) adsHelper.hideAd();
    	// Starts the main theme each time the menu comes back to the foreground; whether it can be
    	// heard is left to GameAudio.
    	GameAudio.startLoopingBgMusic(this, Constants.MusicStyle.TRACKS[Constants.MusicStyle.MAIN_THEME]);
    	
    	bShouldStopBgMusicOnPause = true;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override public void onPause()
    {
    	super.onPause();
    	// Stops the music only when the flag is still true, not when it was cleared for a move to
    	// another screen of the game.
    	if(bShouldStopBgMusicOnPause) GameAudio.stopBgMusic();
    	btnSoundToggle = null;
    	btnMusicToggle = null;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override protected void onStop()
    {
    	super.onStop();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @Override public void onDestroy()
    {
    	if(adsHelper!=null)adsHelper.hideAd();
    	
    	SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	// Records that a run of this screen has ended; this class does not read the key back.
    	editor.putBoolean("IS_FIRST_LAUNCH", false);
    	editor.commit();
    	
    	super.onDestroy();
    }
    
    /**
     * Shows GameAudio.bIsSoundOn on the sound button; does nothing while the button is unbound,
     * for example while paused.
     */
    public static void updateSoundToggleButton()
    {
    	if (btnSoundToggle != null)
    		btnSoundToggle.setBackgroundResource(GameAudio.bIsSoundOn ? R.drawable.btn_sound_on : R.drawable.btn_sound_off);
    }
    
    public static void updateMusicToggleButton()
    {
    	if (btnMusicToggle != null)
			btnMusicToggle.setBackgroundResource(GameAudio.bIsMusicOn ? R.drawable.btn_music_on : R.drawable.btn_music_off);
    }
    
    /**
     * Reads the stored shadow-mode flag, off by default, and picks the matching button image.
     */
    private void updateShadowModeToggleButton()
    {
    	boolean bIsShadowModeOn = getSharedPreferences("PREFS", MODE_PRIVATE).getBoolean("SHADOW_MODE_ON", false);
		findViewById(R.id.btn_shadow_mode_toggle).setBackgroundResource(
			bIsShadowModeOn ? R.drawable.btn_shadow_mode_on : R.drawable.btn_shadow_mode_off);
    }
    
    /**
     * App.bUseAccelerometer picks between the tilt image and the on-screen buttons image.
     */
    private void updateUFOControlSetupButton()
    {
    	findViewById(R.id.btn_ufo_control_setup).setBackgroundResource(
    		App.bUseAccelerometer ? R.drawable.btn_ufocontrol_tilt : R.drawable.btn_ufocontrol_buttons);
    }
	
 	//////////////////////////////////////////////////////////////////////////////////////////
 	private void askSoundAndMusicTurnOn()
    {
    	// Both flags start off so the Yes answer below, which toggles each once, turns both on.
    	GameAudio.bIsSoundOn = false;
    	GameAudio.bIsMusicOn = false;
    	
    	btnSoundToggle = (Button) findViewById(R.id.btn_sound_toggle);
    	updateSoundToggleButton();
    	
    	btnMusicToggle = (Button) findViewById(R.id.btn_music_toggle);
    	updateMusicToggleButton();
    	
    	if (! isFinishing())
    	{
    		
			Utils.showStyledPopup(
				this,
				0,
				R.string.STR_ENABLE_SOUND_AND_MUSIC_Q,
				R.string.STR_YES,
				new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						Utils.dismissPopup();
						doToggleSound();
						doToggleMusic();
					}
				},
				R.string.STR_NO,
				new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						Utils.dismissPopup();
						
						// The No answer calls onLaunch directly; on Yes, doToggleMusic reaches
						// onLaunch itself, either at once or from its download popup.
						onLaunch();
					}
				});
    	}
    }
	
	//////////////////////////////////////////////////////////////////////////////////////////
	private void toggleSound()
	{
		// Turning sound on asks for confirmation first; turning it off happens at once.
		if (! GameAudio.bIsSoundOn)
		{
			if (! isFinishing())
				Utils.showStyledPopup(
					this,
					0,
					R.string.STR_ENABLE_SOUND_Q,
					R.string.STR_YES,
					new View.OnClickListener() {
						@Override public void onClick(View v)
						{
							doToggleSound();
							Utils.dismissPopup();
						}
					},
					R.string.STR_NO,
					new View.OnClickListener() {
						@Override public void onClick(View v)
						{
							Utils.dismissPopup();
						}
					});
		}
		else
			doToggleSound();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	private void doToggleSound()
	{
		GameAudio.bIsSoundOn = ! GameAudio.bIsSoundOn;
		
		if (btnSoundToggle != null)
			btnSoundToggle.setBackgroundResource(GameAudio.bIsSoundOn ? R.drawable.btn_sound_on : R.drawable.btn_sound_off);
		// The click plays only when sound has just been turned on, as audible confirmation.
		if (GameAudio.bIsSoundOn)
			GameAudio.playSound(SFX.BUTTON_CLICK);
		
		// Tracking errors are caught and printed so they do not escape the toggle, which has
		// already taken effect.
		try
		{
			// track it
			tracker.send(new HitBuilders.AppViewBuilder().set(GameAudio.bIsSoundOn ? "Sound_Turned_ON" : "Sound_Turned_OFF", "").build());
		}
		catch (Throwable e)
		{
			if (e != null)
				e.printStackTrace();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	private void toggleMusic()
	{
		if (! GameAudio.bIsMusicOn)
		{
			if (! isFinishing())
				Utils.showStyledPopup(
					this,
					0,
					R.string.STR_ENABLE_MUSIC_Q,
					R.string.STR_YES,
					new View.OnClickListener() {
						@Override public void onClick(View v)
						{
							Utils.dismissPopup();
							doToggleMusic();
						}
					},
					R.string.STR_NO,
					new View.OnClickListener() {
						@Override public void onClick(View v)
						{
							Utils.dismissPopup();
						}
					});
		}
		else
			doToggleMusic();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	private void doToggleMusic()
	{
		GameAudio.bIsMusicOn = ! GameAudio.bIsMusicOn;
			
		if (btnMusicToggle != null)
			btnMusicToggle.setBackgroundResource(GameAudio.bIsMusicOn ? R.drawable.btn_music_on : R.drawable.btn_music_off);

		GameAudio.playSound(SFX.BUTTON_CLICK);
		
		// Turning music on needs the downloaded tracks; without them the user is asked to
		// download, and a No answer sets the flag and button back to off.
		if (GameAudio.bIsMusicOn)
		{
			boolean bHasDownloadedMusic = getSharedPreferences("PREFS", MODE_PRIVATE).getBoolean("HAS_DOWNLOADED_MUSIC_2", false);
			
			if (bHasDownloadedMusic)
			{
				GameAudio.startLoopingBgMusic(this, Constants.MusicStyle.TRACKS[Constants.MusicStyle.MAIN_THEME]);
				onLaunch();
			}
			else // music not downloaded yet
			{
				Utils.showStyledPopup(
					this,
					0,
					R.string.STR_DOWNLOAD_MUSIC_Q,
					R.string.STR_YES,						
					new View.OnClickListener() {
						@Override public void onClick(View v)
						{
							Utils.dismissPopup();
							downloadMusic();
							// onLaunch runs whether or not downloadMusic actually started the
							// service.
							onLaunch();
						}
					},
					R.string.STR_NO,						
					new View.OnClickListener() {
						@Override public void onClick(View v)
						{
							Utils.dismissPopup();
							GameAudio.bIsMusicOn = false;
							if (btnMusicToggle != null)
								btnMusicToggle.setBackgroundResource(R.drawable.btn_music_off);
							onLaunch();
						}
					});
			}
		}
		else
			GameAudio.stopBgMusic();
		
		// track it
		try
		{
			// This runs right after any download popup is shown, so it still logs Music_Turned_ON
			// even if the user later answers No.
			tracker.send(new HitBuilders.AppViewBuilder().set(GameAudio.bIsMusicOn ? "Music_Turned_ON" : "Music_Turned_OFF", "").build());
		}
		catch (Throwable e)
		{
			if (e != null)
				e.printStackTrace();
		}
	}
	
	/**
	 * Runs its body once per preferences file: the first call stores the current device tilt as
	 * zero and sets a flag so later calls skip it.
	 */
	private void onLaunch()
	{
		//on first launch, take the current device tilt as the zero point
		SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
		if (! prefs.getBoolean("HAS_SET_INITIAL_TILT_ZERO_POINT", false))
		{
			Game.setCurDeviceTiltAsZero();
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("HAS_SET_INITIAL_TILT_ZERO_POINT", true);
			editor.commit();
		}
	}
    
	//////////////////////////////////////////////////////////////////////////////////////////
	private void doUFOControlSetup()
	{
		bShouldStopBgMusicOnPause = false;
		// Started for a result under UFOControlSetupDialog.REQUEST_CODE; the music keeps playing
		// meanwhile, and onResume refreshes the control button when this screen returns.
		startActivityForResult(new Intent(this, UFOControlSetupDialog.class), UFOControlSetupDialog.REQUEST_CODE);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *  shows user a popup with credits
	 */
	public void showCredits()
	{
		startActivity(new Intent(this, CreditsDialog.class));
	}
    
    
    // private functions	
    
	private void checkNumAppLaunches()
    {
    	SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
    	
    	// Counts each onCreate of this activity, starting from 0 when the key is missing.
    	int numLaunchedAlready = prefs.getInt("NUM_LAUNCHED_ALREADY", 0);
    	
    	// After the increment a stored 3 becomes 4, which brings up the survey below; 5, 6 and 7
    	// do not, and 8 does again.
    	numLaunchedAlready++;
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("NUM_LAUNCHED_ALREADY", numLaunchedAlready);
    	editor.commit();
    	
    	//show rating popup every 4th app launch, if survey not taken yet
    	if (numLaunchedAlready >= 4 && numLaunchedAlready % 4 == 0)
    		showUserSatisfactionSurvey();
    }
	
	/**
	 * Shows the feedback dialog unless it was already answered. Yes leads to the store rating page
	 * and No to a feedback email, and both of these, like Never, mark the survey as taken. Later
	 * and close only dismiss it, so it comes back at the next multiple of four.
	 */
	private void showUserSatisfactionSurvey()
    {
    	boolean hasTakenSurvey = getSharedPreferences("PREFS", MODE_PRIVATE).getBoolean("TAKEN_SATISFACTION_SURVEY", false);
    	
    	if (! hasTakenSurvey)
    	{
    		final Dialog dlg = new Dialog(this, R.style.dialog_style_no_bg);
    		dlg.setContentView(R.layout.dlg_feedback);
    		Utils.applyFontsToDialog(dlg);
    		
    		dlg.findViewById(R.id.btn_survey_yes).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0)
				{
					dlg.dismiss();
					rateGame();
					onTakenUserSurvey();
				}
			});
    		
    		dlg.findViewById(R.id.btn_survey_no).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0)
				{
					dlg.dismiss();
					
					sendFeedback();
					onTakenUserSurvey();
				}
			});
    		
    		dlg.findViewById(R.id.btn_survey_later).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0)
				{
					dlg.dismiss();
				}
			});
    		
    		dlg.findViewById(R.id.btn_survey_close).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0)
				{
					dlg.dismiss();
				}
			});
    		
    		dlg.findViewById(R.id.btn_survey_never).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0)
				{
					dlg.dismiss();
					onTakenUserSurvey();
				}
			});
    		
    		dlg.show();
    	}
    }
	
	private void rateGame()
    {
		String appPackageName = getPackageName();
		
    	try
    	{
    		// Tries the store app's market scheme first; if no activity handles it, falls back to
    		// the store web page for the same package.
    		startActivity(
    			new Intent(Intent.ACTION_VIEW,
    				   	   Uri.parse("market://details?id=" + appPackageName)));
    	}
    	catch (ActivityNotFoundException anfe)
    	{
    		startActivity(
    			new Intent(Intent.ACTION_VIEW,
    					   Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
    	}
    }
	
	private void sendFeedback()
    {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "feedback@studio.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.STR_FEEDBACK_EMAIL_SUBJECT));
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ""+ getString(R.string.STR_FEEDBACK_EMAIL_BODY));
		// Wrapped in a chooser so the user picks the mail app; recipient, subject and body come
		// from the extras set above.
		startActivity(Intent.createChooser(emailIntent, getString(R.string.STR_SEND_FEEDBACK)));
    }
	
	private void onTakenUserSurvey()
    {
    	SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	// Once set, showUserSatisfactionSurvey never shows the dialog again.
    	editor.putBoolean("TAKEN_SATISFACTION_SURVEY", true);
    	editor.commit();
    }

	/**
	 * Overrides a hook of FacebookPostingActivity; the toast is skipped when the activity is
	 * already finishing.
	 */
	@Override protected void onPostedOnFacebook()
	{
		if (! isFinishing())
		{
			//throw up a message
			Toast.makeText(this, getString(R.string.STR_FACEBOOK_SUCCESSFUL), Toast.LENGTH_LONG).show();
		}
	}
	
	private void downloadMusic()
	{
		// Checks the storage folders, then connectivity, and starts MusicDownloadService only when
		// both pass; each failure shows its own popup.
		if (! GameAudio.checkSDFolders())
			Utils.showStyledPopup(this, R.string.STR_DOWNLOAD_MUSIC_NO_SD);
		else if (! Utils.isConnectedToInternet())
			Utils.showStyledPopup(this, R.string.STR_DOWNLOAD_MUSIC_NO_INTERNET);
		else
			startService(new Intent(this, MusicDownloadService.class));
	}
 }
