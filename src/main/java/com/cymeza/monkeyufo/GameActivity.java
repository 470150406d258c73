/*
 * Hosts one level of the lander game: it loads a level from a raw resource, a file path, an asset
 * or the autosave, runs it through the inherited update loop, and hands the outcome back to the
 * caller. Each update checks the Game state; game over opens a restart dialog and a win opens a
 * victory dialog, and onActivityResult acts on their replies. A pause dialog, held in
 * dlgGamePaused, stops that update work while it is open, and bIsShowingDialog stops a result
 * dialog from being launched twice. When shadow mode is on, the lander's path is written to
 * external storage when a game ends and read back on the next load of the same level.
 */
package com.cymeza.monkeyufo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.cymeza.monkeyufo.engine.AbstractGameActivity;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.NFDialog;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.ads.AdsFactory;
import com.cymeza.monkeyufo.engine.ads.AdsHelper;
import com.cymeza.monkeyufo.entities.Lander;
import com.cymeza.monkeyufo.entities.Player;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GameActivity extends AbstractGameActivity
{
    /**
     * Integer extra naming the raw resource from which to load the level. Note: if
     * neither EXTRA_LEVEL_RESOURCE_ID, EXTRA_LEVEL_FULL_PATH nor EXTRA_LEVEL_ASSET_NAME
     * are specified, then the last autosaved game will be resumed.
     */
    public static final String EXTRA_LEVEL_RESOURCE_ID = "EXTRA_LEVEL_RESOURCE_ID";
    /**
     * Each source extra is read in onCreate; loadLevel uses the first one that is set, in the
     * order resource id, full path, asset name.
     */
    public static final String EXTRA_LEVEL_FULL_PATH = "EXTRA_LEVEL_FULL_PATH";
    public static final String EXTRA_LEVEL_ASSET_NAME = "EXTRA_LEVEL_ASSET_NAME";
    /**
     * Optional text shown by showHelp in place of the default instructions.
     */
    public static final String EXTRA_LEVEL_TUTORIAL_MESSAGE = "EXTRA_LEVEL_TUTORIAL_MESSAGE";

    /**
     * Award won on the level, returned to the caller in the result intent.
     */
    public static final String EXTRA_NEW_AWARD = "EXTRA_NEW_AWARD";
    
    /**
     * Stays null only when the intent has no extras; Bundle.getInt returns 0 for a missing key, so
     * loadLevel treats both null and 0 as "no resource".
     */
    private Integer nLevelResourceID = null;
    private String sFullPath = null;
    private String sAssetName = null;
    private String sTutorialMessage = null;
    
    /**
     * Award computed when the level is won, kept here so onActivityResult can return it after the
     * victory dialog closes.
     */
    private int nAward = 0;
    
    // see if we're already showing a dialog (Level won, level lost, etc)
    boolean bIsShowingDialog = false;
    
    /**
     * Cleared while a result dialog is up so that onPause, which runs when that dialog activity
     * covers this one, leaves the music playing.
     */
    private boolean bShouldStopBgMusicOnPause = true;
    
    /**
     * Non-null only while the pause dialog is open; update skips all game work while it is set.
     */
    private Dialog dlgGamePaused = null;
    /**
     * Created in onGameResume, so it is still null if the activity is destroyed before the first
     * resume.
     */
    AdsHelper adsHelper;
    
    /**
     * Any failure while reading extras or loading the level is shown as a toast and ends the
     * activity, so the game never runs without a level.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        System.gc();
        super.onCreate(savedInstanceState);
        
        try
        {
            this.nLevelResourceID = null;
            this.sFullPath = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                this.nLevelResourceID = extras.getInt(EXTRA_LEVEL_RESOURCE_ID);
                this.sFullPath = extras.getString(EXTRA_LEVEL_FULL_PATH);
                this.sAssetName = extras.getString(EXTRA_LEVEL_ASSET_NAME);
                this.sTutorialMessage = extras.getString(EXTRA_LEVEL_TUTORIAL_MESSAGE);
            }
            
            loadLevel();
        }
        catch (Exception e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            finish();
        }
    }
    
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    
    /**
     * Throws if the chosen source can't be opened or parsed; callers show the message and finish.
     * Also used by restartLevel, which reloads the same extras and so gets the same level again.
     */
    @SuppressWarnings("resource")
    void loadLevel()
        throws Exception
    {                   
        GameAudio.playSound(SFX.LEVEL_START);
        
        InputStream is;
        // Example: extras with resource id 0 and a full path set fall through to the file branch.
        if (this.nLevelResourceID != null && this.nLevelResourceID != 0)
        {
            is = getResources().openRawResource(this.nLevelResourceID);
            if (is == null)
            {
                throw new RuntimeException(
                        "Level with resource id " + this.nLevelResourceID + " not found!");
            }
            game = new Game(is);
        }
        else if (this.sFullPath != null)
        {
            try
            {
                is = new FileInputStream(this.sFullPath);
            }
            catch (Exception e)
            {
                throw new RuntimeException(
                        "Can't load " + this.sFullPath + ": " + e.getMessage());
            }
            game = new Game(is);
        }
        else if (this.sAssetName != null)
        {
            is = getAssets().open(this.sAssetName);
            game = new Game(is);
        }
        else
        {
            is = openFileInput("autosave.xml");
            loadState(is);
        }
        
        // Reads the static shadow-mode flag that onGameResume loads from preferences.
        if(Game.bIsShadowModeOn && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Same path rules as the save in update, so a path saved at the end of a game is found
            // here next time; for an autosaved game no branch matches and the path stays empty.
            String sShadowPath = "";
            String sSaveDir = Environment.getExternalStorageDirectory() + "/MonkeyUFO";
            if(sAssetName != null)
                sShadowPath = sSaveDir + "/shadow_" + sAssetName.replace("/", "_").replace(".xml", ".txt");
            else if(sFullPath != null)
                sShadowPath = sFullPath.replaceFirst("(\\.xml)?$", "_shadow.txt");
            else if(nLevelResourceID != null && nLevelResourceID != 0)
                sShadowPath = sSaveDir + "/shadow_" + nLevelResourceID + ".txt";
            
            File fShadow = new File(sShadowPath);
            // A missing or unreadable shadow file is not an error; the level just runs without a
            // shadow.
            if(fShadow.exists() && fShadow.canRead())
            {
                FileInputStream shadowInputStream = new FileInputStream(fShadow);
                ((Game)game).getPlayerOnThisDevice().getLander().loadShadowPath(shadowInputStream);
            }
        }
    }
    
    
    @Override
    protected int getContentViewID()
    {
        return R.layout.game;
    }
    
    
    @Override
    protected int getGameViewID()
    {
        return R.id.view_game;
    }
    
    
    /**
     * Replaces the current game with one parsed from the stream; loadLevel uses it for the
     * autosave case.
     */
    @Override
    protected void loadState(InputStream is)
    {
        game = new Game(is);
    }
    
    
    @Override
    protected void update(long nMsecSinceLastUpdate)
    {
        // While the pause dialog is open neither the inherited update nor the state checks run,
        // which freezes the game.
        if (null == dlgGamePaused)
        {
            super.update(nMsecSinceLastUpdate);
            
            // The bIsShowingDialog check keeps later updates from launching a second result dialog
            // while the first is open.
            if (null != this.game && !bIsShowingDialog)
            {
                Game game = ((Game) GameActivity.this.game);
                int nGameState = game.getState();
                Player player = game.getPlayerOnThisDevice();
                
                // save the lander's path so it can be replayed as a shadow
                if (game.hasEnded() && Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED))
                {
                    Lander lander = player.getLander();
                    String sOutPath = "";
                    boolean bCouldCreateDir = true;
                    String sSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/MonkeyUFO";
                    File saveDir = new File(sSaveDir);
                    // Creates the MonkeyUFO folder on first use; if that fails a toast is shown
                    // (unless finishing) and the save is skipped.
                    if (!saveDir.exists() || !saveDir.isDirectory())
                    {
                        if (!saveDir.mkdirs())
                        {
                            // coudn't create the folder on the sdcard
                            if (!isFinishing())
                                Toast.makeText(this,
                                        "Coudn't create folder /MonkeyUFO on SD card",
                                        Toast.LENGTH_LONG).show();
                            
                            bCouldCreateDir = false;
                        }
                    }
                    
                    if (bCouldCreateDir)
                    {
                        // Path rules mirror the ones in loadLevel so the shadow is read back from
                        // the same file.
                        if (this.sAssetName != null)
                        {
                            sOutPath = sSaveDir + "/shadow_" +
                                    this.sAssetName.replace("/", "_").replace(".xml", ".txt");
                        }
                        else if (this.sFullPath != null)
                            sOutPath = this.sFullPath.replaceFirst("(\\.xml)?$", "_shadow.txt");
                        else if (this.nLevelResourceID != null && this.nLevelResourceID != 0)
                            sOutPath = sSaveDir + "/shadow_" + this.nLevelResourceID + ".txt";
                        else
                            assert (false);
                        
                        File f = new File(sOutPath);
                        // A failed write is only logged, so it never interrupts the level-end flow
                        // below.
                        try
                        {
                            OutputStream os = new FileOutputStream(f);
                            lander.savePathHistory(os);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                
                // GAME_OVER opens RestartLevelDialog and LEVEL_WON opens VictoryDialog, each under
                // its own REQUEST_CODE, which onActivityResult tells apart.
                if (nGameState == Game.State.GAME_OVER)
                {
                    this.bIsShowingDialog = true;
                    // Keeps background music playing while RestartLevelDialog covers this
                    // activity.
                    bShouldStopBgMusicOnPause = false;
                    Intent intent = new Intent(this, RestartLevelDialog.class);
                    intent.putExtra("EXTRA_LANDER_TYPE",
                            ((Game) GameActivity.this.game).getPlayerOnThisDevice()
                                    .getLander().getType().getName());
                    startActivityForResult(intent, RestartLevelDialog.REQUEST_CODE);                
                }
                else if (nGameState == Game.State.LEVEL_WON)
                {
                    // show ads after finishing level, 800ms later
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            adsHelper.showInterstitial();
                        }
                    }, 800);
                    
                    // Awards are given only at IMPOSSIBLE difficulty. At any other difficulty the
                    // award returned is 0.
                    if (Game.nGameDifficulty == Constants.GameDifficulty.IMPOSSIBLE)
                    {
                        // see which award this player got
                        int nScore = player.getScore();
                        int[] anScoreForAward = game.levelMetadata.scoreForAward;
                        nAward = Constants.LevelAward.GOLD;
                        // Starts at GOLD and steps down one award while the score is below that
                        // award's threshold; the NONE test comes first, so the NONE entry of the
                        // array is never read. Example: score 500 with 800 at GOLD and 400 one
                        // step below decrements once and stops there.
                        while (nAward > Constants.LevelAward.NONE && nScore < anScoreForAward[nAward])
                            --nAward;
                    }
                    else
                        nAward = Constants.LevelAward.NONE;
                    
                    this.bIsShowingDialog = true;
                    bShouldStopBgMusicOnPause = false;
                    
                    // The award and lander type travel under the same extra names this class uses,
                    // alongside score, level name and difficulty.
                    Intent intent = new Intent(this, VictoryDialog.class);
                    intent.putExtra("score", player.getScore());
                    intent.putExtra("EXTRA_NEW_AWARD", nAward);
                    intent.putExtra("level_name", game.levelMetadata.sLevelName);
                    intent.putExtra("difficulty", Game.nGameDifficulty);
                    intent.putExtra("EXTRA_LANDER_TYPE",
                            ((Game) GameActivity.this.game).getPlayerOnThisDevice()
                                    .getLander().getType().getName());
                    
                    startActivityForResult(intent, VictoryDialog.REQUEST_CODE);
                }
            }
        }
    }
    
    
    /**
     * Both dialogs set the flag that kept music on, so it is restored first; any other request
     * code changes nothing else.
     */
    @Override
    protected void onActivityResult(int nRequestCode, int nResultCode, Intent data)
    {
        bShouldStopBgMusicOnPause = true;
        
        // see if we came here when players lost the level
        if (nRequestCode == RestartLevelDialog.REQUEST_CODE)
        {
            bIsShowingDialog = false;
            // RESULT_OK from the restart dialog means play again; any other result counts as
            // giving up.
            if (nResultCode == RESULT_OK)
            {
                restartLevel();
            }
            else
            {
                // Track gave up
                try
                {
                    if (null != this.sFullPath)
                        ((App) getApplication()).getAnalTracker().send(
                                new HitBuilders.AppViewBuilder().set(
                                        "Level_GaveUp", this.sFullPath).build());
                    else if (null != this.sAssetName)
                        ((App) getApplication()).getAnalTracker().send(
                                new HitBuilders.AppViewBuilder().set(
                                        "Level_GaveUp", this.sAssetName).build());
                }
                catch (Throwable e)
                {
                 e.printStackTrace();   
                }

                GameAudio.stopBgMusic();
                finish();
            }
        }
        // see if we came here when players won the level
        else if (nRequestCode == VictoryDialog.REQUEST_CODE)
        {
            GameAudio.stopBgMusic();
            bIsShowingDialog = false;
            
            // Returns the award in the same intent that started this activity, under
            // EXTRA_NEW_AWARD, for the caller to read.
            Intent intent = getIntent();
            intent.putExtra(GameActivity.EXTRA_NEW_AWARD, nAward);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    
    @Override
    public void onDestroy()
    {
        // Skipped when onGameResume never ran, since the helper would still be null.
        if (adsHelper != null)
            hideAds();
        super.onDestroy();
    }

    
    /**
     * Runs each time play resumes: it reloads settings, restarts music and rebuilds the ads helper
     * and pause button.
     */
    @Override
    public void onGameResume()
    {
        System.gc();
        
        bIsShowingDialog = false;
        
        // The ad container is collapsed during play and only shown by the pause dialog.
        View adLayout = findViewById(R.id.container_admob_game);
        adLayout.setVisibility(View.GONE);
        
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        
        // Game settings are static fields, so these preference values apply to every Game
        // instance; defaults are engine power 1.0, shadow mode off and a zero tilt of 0 on X and 6
        // on Y.
        Game.fEnginePower = prefs.getFloat("ENGINE_POWER", 1.0f);
        
        Game.bIsShadowModeOn = prefs.getBoolean("SHADOW_MODE_ON", false);
        
        Game.fZeroDeviceTiltX = prefs.getFloat("ZERO_DEVICE_TILT_X",
                0.0f);
        Game.fZeroDeviceTiltY = prefs.getFloat("ZERO_DEVICE_TILT_Y",
                6.0f);

        // play the background music now that we've finished loading the level
        Game g = ((Game) game);
        if (g != null)
        {
            // nMusicStyle indexes TRACKS directly, so it must be a valid index into that array.
            if (g.levelMetadata != null)
                GameAudio.startLoopingBgMusic(this, Constants.MusicStyle.TRACKS[g.levelMetadata.nMusicStyle]);
        }
        
        // setup Ads helper
        adsHelper = AdsFactory.getAdsHelper(this, R.id.container_admob_game);
        // Preloading here lets the interstitial shown 800 ms after a win be ready in time.
        adsHelper.preloadNextInterstitial();
        
        if (App.bShowAds)
        {
            showAds();
        }
        else
        {
            hideAds();
        }
        
        Button btnPause = (Button) findViewById(R.id.btn_pause_game);
        btnPause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GameAudio.playSound(SFX.BUTTON_CLICK);
                showGamePausedDialog();
            }
        });
    }
    
    
    @Override
    public void onBackPressed()
    {
	// Back never leaves the level directly; it opens the pause menu, whose exit button finishes
	// the activity.
	showGamePausedDialog();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();

        // Looping sound effects always stop, while music keeps playing when a result dialog is the
        // cause of the pause.
        if (this.bShouldStopBgMusicOnPause)
            GameAudio.stopBgMusic();
        GameAudio.stopAllLoopingSounds();
    }
    
    private void showAds()
    {
        // Checks the global ads flag again because showGamePausedDialog calls this without
        // checking.
        if (App.bShowAds)
            adsHelper.showAd();
    }
    
    private void hideAds()
    {
        adsHelper.hideAd();
    }
    
    private void showGamePausedDialog()
    {
        // The ad container is made visible and the ad shown before the bIsShowingDialog check, so
        // this happens even when no pause menu opens.
        if (!isFinishing())
        {
            findViewById(R.id.container_admob_game).setVisibility(View.VISIBLE);
            showAds();
            
            if (!this.bIsShowingDialog)
            {
                // Assigning dlgGamePaused here is what pauses the update loop until the dialog is
                // dismissed.
                dlgGamePaused = new NFDialog(this, R.style.dialog_style_no_bg);
                dlgGamePaused.setContentView(R.layout.dlg_game_paused);
                dlgGamePaused.setCancelable(true);
                dlgGamePaused.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        dlgGamePaused = null;
                    }
                });
                
                dlgGamePaused.findViewById(R.id.btn_continue).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The null check covers a tap that arrives after the dialog was
                                // already dismissed and the field cleared.
                                if (dlgGamePaused != null)
                                {
                                    dlgGamePaused.dismiss();
                                    dlgGamePaused = null;
                                }
                            }
                        });
                
                dlgGamePaused.findViewById(R.id.btn_restart).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (dlgGamePaused != null)
                                {
                                    dlgGamePaused.dismiss();
                                    dlgGamePaused = null;
                                }

                                // Reloads the level after the dialog is closed, so the restarted
                                // game starts unpaused.
                                restartLevel();
                            }
                        });
                
                dlgGamePaused.findViewById(R.id.btn_help).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Help opens on top of the pause menu and leaves it open.
                                showHelp();
                            }
                        });
                dlgGamePaused.findViewById(R.id.btn_exit).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (dlgGamePaused != null)
                                {
                                    dlgGamePaused.dismiss();
                                    dlgGamePaused = null;
                                }

                                // Finishes without setting a result, unlike the victory path,
                                // which returns an award.
                                GameActivity.this.finish();
                            }
                        });
                
                // A Dialog keeps only one dismiss listener, so this one replaces the one set above
                // and also runs for a back press or outside tap, since the dialog is cancelable.
                dlgGamePaused.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        // When the pause menu closes, the game runs again, the ad is hidden and
                        // its container collapsed, matching the state set in onGameResume.
                        dlgGamePaused = null;
                        hideAds();
                        View adLayout = findViewById(R.id.container_admob_game);
                        adLayout.setVisibility(View.GONE);
                    }
                });
                
                dlgGamePaused.show();
            }
        }
    }
    
    /**
     * Shared by the pause menu's restart button and by the restart dialog's RESULT_OK reply.
     */
    private void restartLevel()
    {
        // Track restart
        try
        {
            // Only file and asset levels are tracked; a failed analytics call is logged and the
            // restart goes ahead.
            if (null != this.sFullPath)
                ((App) getApplication()).getAnalTracker().send(
                        new HitBuilders.AppViewBuilder().set(
                                "Level_Restarted", this.sFullPath).build());
            else if (null != this.sAssetName)
                ((App) getApplication()).getAnalTracker().send(
                        new HitBuilders.AppViewBuilder().set(
                                "Level_Restarted", this.sAssetName).build());
        }
        catch (Throwable e)
        {
        	if (null != e)
        		e.printStackTrace();
        }
        
        // restart the level without asking for confirmation
        try
        {
        	// The inherited flag is cleared before the reload.
        	bMustLoadAutosaveWhenResumed = false;
        	// loadLevel reuses the extras from onCreate, so the same level is loaded; a level that
        	// came from the autosave reloads autosave.xml.
        	loadLevel();
        }
        catch (Exception e)
        {
        	if(null != e)
        	{
        		// A level that can't be reloaded ends the activity, just as a failed first load
        		// does in onCreate.
        		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        		e.printStackTrace();
        	}
            finish();
        }
    }
    
    private void showHelp()
    {
        StringBuilder sb = new StringBuilder();
        // The tutorial text from the intent replaces the default three instruction lines, which
        // are joined by newlines.
        if (sTutorialMessage != null)
            sb.append(sTutorialMessage);
        else
        {
            sb.append(getString(R.string.STR_INSTRUCTIONS_COLLECT_FRUITS));
            sb.append("\n");
            sb.append(getString(R.string.STR_INSTRUCTIONS_COLLECT_BANANAS));
            sb.append("\n");
            sb.append(getString(R.string.STR_INSTRUCTIONS_SOFTLY_LAND));
        }
        
        Utils.showStyledPopup(this, sb.toString());
    }
    
    
    /**
     * Request code callers can pass when starting this activity for its award result.
     */
    public static final int REQUEST_CODE = 71;

}
