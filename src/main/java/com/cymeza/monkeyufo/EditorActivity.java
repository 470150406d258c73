/*
 * Runs the level editor screen: it loads the level file named by the EXTRA_LEVEL_FULL_PATH extra
 * into a GameEditor, wires the editor buttons and the zoom view to it, and gets drag and waypoint
 * events back through the EditorEventsListener callbacks. The sprite selector, level settings and
 * level submission screens report back through onActivityResult, which applies their results to
 * the shared game object under its lock and then saves. Saving writes the whole game state back to
 * the same path, and testing and uploading both save first and then hand that file to a game
 * activity or a send intent. Background music keeps playing across the sprite selector and
 * settings screens because their launchers clear bShouldStopBgMusicOnPause, and onGameResume sets
 * it again.
 */
package com.cymeza.monkeyufo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeza.monkeyufo.engine.AbstractGameActivity;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.NFDialog;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.entities.World;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;
import com.cymeza.monkeyufo.logic.GameEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Main course editor activity. Allows changing the game's world, placing new sprites
 * and dragging existent sprites. The path of the course file to be edited is passed
 * in the EXTRA_LEVEL_FULL_PATH extra.
 */
public class EditorActivity extends AbstractGameActivity implements GameEditor.EditorEventsListener {
	
	/**
	 * Request code other activities can use when they start this editor for a result.
	 */
	public static final int REQUEST_CODE = 58; 
	
	/**
	 * Request code for the send chooser started by uploadLevel; a RESULT_OK for it makes
	 * onActivityResult show the submitted popup.
	 */
	private static final int LEVEL_SUBMISSION_REQUEST_CODE = 73;

	private static final String SUBMISSION_EMAIL = "submissions@levels.example";
	
	private static final String SUBMISSION_SUBJECT = "Monkey UFO level submission";
	
	/**
	 * View IDs for the award score labels, indexed by award number; index 0 is never read because
	 * the loops over awards start at 1.
	 */
	private static final int[] RES_AWARD_SCORE_VALUE = {
			0,
			R.id.edit_level_score_for_bronze,
			R.id.edit_level_score_for_silver,
			R.id.edit_level_score_for_gold
	};
	
	/** 
	 * String denoting full path of level being edited.
	 */
	String sLevelPath = null;

	/** Used to show tooltip for currently dragged sprite, also in zoomed out mode */
	private TextView txtCurSpriteTooltip;
	
	/** Shown while editing sprite movement, to return to the editor buttons */
	Button btnStopEditingSpriteMovement;

	/**
	 * Holds the regular editor buttons, which are hidden while waypoints are being edited and
	 * shown again when that mode ends.
	 */
	LinearLayout groupEditorButtons;
	
	/**
	 * The start level dialog while it is open; the dismiss listener and the dialog's buttons set
	 * it back to null, so a non-null value means the dialog is showing.
	 */
	private Dialog dlgStartLevel;
	
	
	/** Used to enable zoom out mode in level editor */
	private View groupZoom;
	private ZoomedGameView zoomedGameView;
	
	/**
	 * Set to false just before launching the sprite selector or the settings screen, so the pause
	 * caused by that launch leaves the music running; onCreate and onGameResume set it back to
	 * true.
	 */
	private boolean bShouldStopBgMusicOnPause = true;
	
	/**
	 * Resolved when the activity is created and used as the parent of the screenshots folder.
	 */
	File dirSDCard = Environment.getExternalStorageDirectory();
	/**
	 * Set by makeScreenshot on each call and not read elsewhere.
	 */
	File screenshotsDir = null;
	

	@Override
	protected int getContentViewID() {
		return R.layout.editor;
	}

	@Override
	protected int getGameViewID() {
		return R.id.view_game;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		
		// Without extras there is no level path, so the else branch finishes the activity and no
		// editor is created.
		Bundle oBundle = getIntent().getExtras();
		if (oBundle != null) {
			// The editor reads the level from this path, and saveState, testing and uploading all
			// reuse the same path.
			sLevelPath = (String) oBundle.get("EXTRA_LEVEL_FULL_PATH");
			
			try {
				// If the level cannot be read, the error is shown as a toast and the activity
				// closes, as there is no level to edit.
				game = new GameEditor(new FileInputStream(sLevelPath));
			} catch (Exception e) {
				// Only a level that loaded reaches the music start and difficulty setup below.
				if (e != null) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				finish();
				return;
			}
			
			GameAudio.startLoopingBgMusic(this, Constants.MusicStyle.TRACKS[Constants.MusicStyle.EDITOR]);
			bShouldStopBgMusicOnPause = true;
			// Starts testing at IMPOSSIBLE difficulty, which is the setting at which the start
			// dialog shows the award scores.
			Game.nGameDifficulty = Constants.GameDifficulty.IMPOSSIBLE;
		} else {
			finish();
		}
	}
	
	
	@Override
	public void onGameResume() {
		System.gc();
		// Registers this activity for the drag and waypoint callbacks at the end of this class,
		// which update the tooltip.
		getGameEditor().setEventsListener(this);
		
		groupEditorButtons = (LinearLayout) findViewById(R.id.group_editor_buttons);
		
		btnStopEditingSpriteMovement = (Button) findViewById(R.id.btn_stop_editing_sprite_movement);
		
		txtCurSpriteTooltip = (TextView) findViewById(R.id.txt_cur_sprite_tooltip);
		// The tooltip starts hidden and is shown only while a sprite is dragged or waypoint
		// editing is on.
		txtCurSpriteTooltip.setVisibility(View.GONE);
		
		Button btnClose = (Button) findViewById(R.id.btn_close_editor);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameAudio.playSound(SFX.BUTTON_CLICK);
				finish();
			}
		});
		
		GameAudio.startLoopingBgMusic(this, Constants.MusicStyle.TRACKS[Constants.MusicStyle.EDITOR]);
		// Re-arms the music stop for the next pause, undoing the false value set when a child
		// screen was launched.
		bShouldStopBgMusicOnPause = true;
		
		zoomedGameView = (ZoomedGameView) findViewById(R.id.view_zoomed_game);
		groupZoom = findViewById(R.id.group_zoom_view);
		// Touches on the zoomed overview go to the editor together with both views, so it can map
		// positions between the overview and the main game view.
		zoomedGameView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GameEditor ed = getGameEditor();
				
				if (ed != null)
					return ed.onTouchEventInZoomedView(event, gameView, zoomedGameView);
				
				// With no editor loaded the touch is not consumed.
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int nRequestCode, int nResultCode, Intent intent) {
		// A selected sprite arrives as a type name plus its sprite class and sprite type class,
		// and the editor builds it from these three values.
		if (nRequestCode == EditorSpriteSelectorActivity.REQUEST_CODE) {	// -> a sprite was selected
			if (nResultCode == RESULT_OK) {
				GameEditor editor = (GameEditor)game;
				Bundle extras = intent.getExtras();
				// A missing extras bundle or a missing editor ends handling right away, which also
				// skips clearing the autosave flag at the end of this method.
				if (extras == null || editor == null)
					return;
				String sSpriteTypeName = extras.getString("EXTRA_SPRITE_TYPE_NAME");
				Class<? extends Sprite> spriteClass = (Class<? extends Sprite>) extras.getSerializable("EXTRA_SPRITE_CLASS");
				Class<? extends SpriteType> spriteTypeClass = (Class<? extends SpriteType>) extras.getSerializable("EXTRA_SPRITE_TYPE_CLASS");
					
				// Adding the sprite under the game's lock keeps the logic and repaint loops from
				// seeing the world while it changes.
				synchronized (game) {
					editor.addSprite(sSpriteTypeName, spriteClass, spriteTypeClass);
				}
			}
		} else if (nRequestCode == EditorLevelSettingsDialog.REQUEST_CODE) {
			if (nResultCode == RESULT_OK) {
				Bundle extras = intent.getExtras();
				GameEditor gameEditor = (GameEditor)game;
				Game.LevelMetadata levelMetadata = gameEditor.levelMetadata;
				
				levelMetadata.sLevelName = extras.getString("EXTRA_LEVEL_NAME");
				levelMetadata.sLevelAuthor = extras.getString("EXTRA_LEVEL_AUTHOR");
				// Awards run from 1 to NUM_OF - 1, and each extra key is built from the award's
				// name; for example, award 1 reads the key "EXTRA_LEVEL_SCORE_FOR" followed by
				// STR[1].
				for (int nAward = 1; nAward < Constants.LevelAward.NUM_OF; nAward++)
					levelMetadata.scoreForAward[nAward] =
						extras.getInt("EXTRA_LEVEL_SCORE_FOR" + Constants.LevelAward.STR[nAward]);
				
				// as part of the level settings, the world's attributes (size, colors etc.)
				// are arbitrarily chosen by the user, but we must do it synchronized to avoid
				// accessing the game's world while the game's repaint or logic loop are running
				// thus getting an intermediary state
				synchronized (gameEditor) {
					gameEditor.getWorld().nColorBG = extras.getInt("EXTRA_LEVEL_COLOR_BG");
					gameEditor.getWorld().nColorBGOutside = extras.getInt("EXTRA_LEVEL_COLOR_BG_OUTSIDE");
					String sNewWallpaper = extras.getString("EXTRA_LEVEL_WALLPAPER");
					gameEditor.getWorld().setWallpaper(sNewWallpaper);
					
					float fNewWorldWidth = extras.getFloat("EXTRA_LEVEL_WIDTH");
					float fNewWorldHeight = extras.getFloat("EXTRA_LEVEL_HEIGHT");
					// The new size is applied last, after the colors and wallpaper, while still
					// holding the lock.
					gameEditor.getWorld().setNewSize(fNewWorldWidth, fNewWorldHeight);
				}
				
				levelMetadata.nMusicStyle = extras.getInt("EXTRA_LEVEL_MUSIC_STYLE");
				levelMetadata.nAllowedControlsMode = extras.getInt("EXTRA_ALLOWED_CONTROL_MODE");
				levelMetadata.nAllowedDifficulty = extras.getInt("EXTRA_ALLOWED_DIFFICULTY");
				
				// Level settings are written to the file as soon as they are applied, so a save
				// failure is reported now, while the editor is still open.
				saveState();
			}
		} else if (nRequestCode == LEVEL_SUBMISSION_REQUEST_CODE) {
			if (nResultCode == RESULT_OK) {
				// The submitted popup is shown only when the chooser returns RESULT_OK.
				if (!isFinishing())
					Utils.showStyledPopup(this, getString(R.string.STR_LEVEL_SUBMITTED));
			}
		}
		// This inherited flag is cleared for every request code and result code, cancelled results
		// included.
		bMustLoadAutosaveWhenResumed = false;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Cleared here as well as in onActivityResult, so it is false on every pause.
		bMustLoadAutosaveWhenResumed = false;
		
		if (bShouldStopBgMusicOnPause)
			GameAudio.stopBgMusic();
	}

	
	/**
	 * Writes the whole game state to sLevelPath while holding the game's lock and returns true on
	 * success; it returns false when there is no path or when opening or writing fails.
	 */
	protected boolean saveState() {
		if (sLevelPath != null)
			try {
				// save the current level's state synchronized to avoid corrupting
				// the currently saved level
				OutputStream oss = null;
				synchronized (game) {
					oss = new FileOutputStream(sLevelPath);
					game.saveState(oss);
				}
				return true;
			} catch (Exception ex) {
				if (ex != null)
					ex.printStackTrace();
				
				// if user isn't going to finish the editor, then we must inform him
				// that saving levels has problems 
				if (!isFinishing()) {
					Toast.makeText(this, getString(R.string.STR_LEVEL_SAVE_FAILED) + " :" +
							(ex == null ? "unknown" : ex.getMessage()), Toast.LENGTH_LONG).show();
				}
			}
		
		return false;
	}
	
	
	/**
	 * Replaces the current game with a new editor read from the given stream.
	 */
	@Override
	protected void loadState(InputStream is) throws Exception {
		game = new GameEditor(is);
	}
	
	
	public void onClick_addSprite(View v) {
		// The zoom view is closed first so that it is not left open when the user comes back from
		// the sprite selector.
		groupZoom.setVisibility(View.GONE);
		getGameEditor().onZoomClosed();
		bShouldStopBgMusicOnPause = false;
		Intent i = new Intent(EditorActivity.this, EditorSpriteSelectorActivity.class);
		
		// The selector gets the type name of the world's current lander.
		i.putExtra("EXTRA_CUR_LANDER_TYPE",
			((GameEditor)game).getWorld().getLander().getType().getName());
		
		EditorActivity.this.startActivityForResult(i, EditorSpriteSelectorActivity.REQUEST_CODE);
	}
	

	public void onClick_editSpriteMovement(View v) {
		// Enters waypoint mode: the editor buttons make way for the stop button, and the tooltip
		// asks the user to pick a sprite; onClick_stopEditingSpriteMovement and onBackPressed undo
		// these same steps.
		groupEditorButtons.setVisibility(View.GONE);
		
		btnStopEditingSpriteMovement.setVisibility(View.VISIBLE);
		
		txtCurSpriteTooltip.setVisibility(View.VISIBLE);
		txtCurSpriteTooltip.setText(R.string.STR_SELECT_SPRITE_TO_EDIT_WAYPOINT);
		
		((GameEditor)game).startEditingWaypoints();
	}
	
	
	public void onClick_editLevelSettings(View v) {
		Intent intent = new Intent(this, EditorLevelSettingsDialog.class);
		intent.putExtra("EXTRA_LEVEL_FULL_PATH", sLevelPath);

		GameEditor gameEditor = (GameEditor)game;
		World world = gameEditor.getWorld();
		
		// With no world loaded, nothing is sent and the settings screen does not open.
		if (world != null) {
			intent.putExtra("EXTRA_LEVEL_COLOR_BG", world.nColorBG);
			intent.putExtra("EXTRA_LEVEL_COLOR_BG_OUTSIDE", world.nColorBGOutside);
			// The wallpaper extra is sent only when a wallpaper is set, so the settings screen
			// gets no wallpaper key otherwise.
			if (world.getWallpaper() != null)
				intent.putExtra("EXTRA_LEVEL_WALLPAPER", world.getWallpaper().getName());
			intent.putExtra("EXTRA_LEVEL_WIDTH", world.getAbsWidth());
			intent.putExtra("EXTRA_LEVEL_HEIGHT", world.getAbsHeight());
			
			bShouldStopBgMusicOnPause = false;
			startActivityForResult(intent, EditorLevelSettingsDialog.REQUEST_CODE);
		}
	}
	

	public void onClick_saveLevel(View v) {
		// The saved toast is shown only when saveState returns true; on failure saveState shows
		// its own error toast.
		if (saveState())
			Toast.makeText(this,
					getString(R.string.STR_LEVEL_SAVED) + " :" + sLevelPath,
					Toast.LENGTH_SHORT).show();
	}
	

	public void onClick_testLevel(View v) {
		// Saving first makes the tested game read the current edits from the file; the dialog
		// opens even if saving fails.
		saveState();
		showStartLevelDialog();
	}

	
	/**
	 * Builds the dialog fresh on each call; its buttons switch the controls mode and the
	 * difficulty, and each choice is saved to shared preferences before the level is started.
	 */
	private void showStartLevelDialog() {
		dlgStartLevel = new NFDialog(this, R.style.dialog_style_no_bg);
		dlgStartLevel.setContentView(R.layout.dlg_start_level);
		dlgStartLevel.setCancelable(true);
		dlgStartLevel.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the field on dismiss covers closing by back or an outside tap as well
				// as the buttons.
				dlgStartLevel = null;
			}
		});
		Button btnClose = (Button) dlgStartLevel.findViewById(R.id.btn_close_start_level_dlg);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameAudio.playSound(SFX.BUTTON_CLICK);
				if (dlgStartLevel != null)
					dlgStartLevel.dismiss();
				dlgStartLevel = null;
			}
		});
		
		((TextView) dlgStartLevel.findViewById(R.id.txt_start_level_title)).setText(sLevelPath);

		((TextView) dlgStartLevel.findViewById(R.id.txt_start_level_tutorial))
			.setText(R.string.STR_TEST_LEVEL_TIP);

		final Button btnControlsMode = (Button) dlgStartLevel.findViewById(R.id.btn_toggle_controls);
		btnControlsMode.setText(App.bUseAccelerometer ? R.string.STR_CONTROLS_MODE_TILT : R.string.STR_CONTROLS_MODE_BUTTONS);
		
		final ImageView imgControls = (ImageView)dlgStartLevel.findViewById(R.id.img_controls_value);
		imgControls.setImageResource(App.bUseAccelerometer ? R.drawable.btn_ufocontrol_tilt : R.drawable.btn_ufocontrol_buttons);
		
		btnControlsMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping the shared flag here changes the controls mode everywhere in the app,
				// not just in this test run.
				App.bUseAccelerometer = !App.bUseAccelerometer;

				// The controls mode is kept in GAME_PREFS, where AbstractGameApp reads it at start.
				// Difficulty is kept in the "PREFS" file instead.
				SharedPreferences prefs = getSharedPreferences(App.GAME_PREFS, MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("USE_ACCELEROMETER", App.bUseAccelerometer);
				// The commit writes synchronously, so the setting is stored before the user can
				// start the level.
				editor.commit();
				
				imgControls.setImageResource(App.bUseAccelerometer ? R.drawable.btn_ufocontrol_tilt : R.drawable.btn_ufocontrol_buttons);
				btnControlsMode.setText(App.bUseAccelerometer ? R.string.STR_CONTROLS_MODE_TILT : R.string.STR_CONTROLS_MODE_BUTTONS);
			}
		});
		
		final ImageView imgDifficulty = (ImageView) dlgStartLevel.findViewById(R.id.img_game_difficulty_value);
		imgDifficulty.setImageResource(Constants.GameDifficulty.IMG[Game.nGameDifficulty]);
		final Button btnToggleDifficulty = (Button) dlgStartLevel.findViewById(R.id.btn_toggle_level_difficulty);
		btnToggleDifficulty.setText(getResources().getStringArray(R.array.difficulty)[Game.nGameDifficulty]);
		
		final LinearLayout groupAwardScore =
			(LinearLayout) dlgStartLevel.findViewById(R.id.group_start_level_awards_score);
		final TextView txtScoreForAwards = (TextView) dlgStartLevel.findViewById(R.id.txt_awards_req_score);
		GameEditor gameEditor = (GameEditor) game;
		Game.LevelMetadata levelMetadata = gameEditor.levelMetadata;
		// Fills in the required score for each award, from award 1 to award NUM_OF - 1.
		for (int nAward = 1; nAward < Constants.LevelAward.NUM_OF; nAward++)
			((TextView)dlgStartLevel.findViewById(RES_AWARD_SCORE_VALUE[nAward]))
				.setText("" + levelMetadata.scoreForAward[nAward]);
		
		// The award score group is shown only at IMPOSSIBLE difficulty and above. The toggle
		// listener below applies the same rule.
		if (Game.nGameDifficulty >= Constants.GameDifficulty.IMPOSSIBLE) {
			groupAwardScore.setVisibility(View.VISIBLE);
			txtScoreForAwards.setVisibility(View.VISIBLE);
		} else {
			groupAwardScore.setVisibility(View.GONE);			
			txtScoreForAwards.setVisibility(View.GONE);
		}
		
		btnToggleDifficulty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles through the difficulties: from the last index, NUM_OF - 1, the increment
				// gives NUM_OF and the modulo wraps it back to 0.
				Game.nGameDifficulty++;
				Game.nGameDifficulty %= Constants.GameDifficulty.NUM_OF;
				
				btnToggleDifficulty.setText(getResources().getStringArray(R.array.difficulty)[Game.nGameDifficulty]);
				imgDifficulty.setImageResource(Constants.GameDifficulty.IMG[Game.nGameDifficulty]);
				
				// Difficulty goes to the "PREFS" file under GAME_DIFFICULTY, which is a different
				// file from the one the controls mode uses.
				SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("GAME_DIFFICULTY", Game.nGameDifficulty);
				editor.commit();
				
				if (Game.nGameDifficulty >= Constants.GameDifficulty.IMPOSSIBLE) {
					groupAwardScore.setVisibility(View.VISIBLE);
					txtScoreForAwards.setVisibility(View.VISIBLE);
				} else {
					groupAwardScore.setVisibility(View.GONE);
					txtScoreForAwards.setVisibility(View.GONE);
				}
			}
		});
		
		((Button)dlgStartLevel.findViewById(R.id.btn_start_level_ok))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dlgStartLevel != null)
							dlgStartLevel.dismiss();
						dlgStartLevel = null;
						// The dialog is dismissed before the test game is started.
						EditorActivity.this.testLevel();
					}
				});

		// Showing a dialog while the activity is finishing is skipped.
		if (!isFinishing())
			dlgStartLevel.show();
	}
	
	private void testLevel() {
		// The test game gets the same path extra, so it plays the file that saveState just wrote.
		Intent intent = new Intent(this, GameActivity.class);
		intent.putExtra("EXTRA_LEVEL_FULL_PATH", sLevelPath);
		startActivity(intent);
	}

	public void onClick_uploadLevel(View v) {
		// Saves before sending, so the attached file holds the latest edits.
		saveState();
		uploadLevel();
	}
	
	
	void uploadLevel() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {SUBMISSION_EMAIL});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SUBMISSION_SUBJECT);
		emailIntent.setType("text/xml");
		// The level file is attached through a file URI built from sLevelPath.
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + sLevelPath));
		
		// The body holds the level author and name, then ends with an empty Comments line for the
		// sender to complete.
		StringBuilder sbBody = new StringBuilder();
		Game.LevelMetadata levelMetadata = ((GameEditor)game).levelMetadata;
		sbBody.append("Level author: ").append(levelMetadata.sLevelAuthor);
		sbBody.append("\nLevel name: ").append(levelMetadata.sLevelName);
		sbBody.append("\nComments: ");
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sbBody.toString());
		
		// Going through a chooser lets the user pick the sending app; its result comes back under
		// LEVEL_SUBMISSION_REQUEST_CODE.
		startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.STR_EMAIL_LEVEL)),
				LEVEL_SUBMISSION_REQUEST_CODE);
	}
	
	public void onClick_stopEditingSpriteMovement(View v) {
		groupEditorButtons.setVisibility(View.VISIBLE);
		btnStopEditingSpriteMovement.setVisibility(View.GONE);
		txtCurSpriteTooltip.setVisibility(View.GONE);
		
		((GameEditor)game).stopEditingWaypoints();
	}
	
	
	public void onClick_makeScreenshot(View v) {
		// Asks whether the movement paths should be drawn on the screenshot; each answer closes
		// the popup and passes its choice to makeScreenshot.
		Utils.showStyledPopup(this, 0, R.string.STR_SCREENSHOT_MOVEMENT_PATHS_Q,
				R.string.STR_YES, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.dismissPopup();
						EditorActivity.this.makeScreenshot(true);
					}
				},
				R.string.STR_NO, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.dismissPopup();
						EditorActivity.this.makeScreenshot(false);
					}
				});	
	}
	
	
	void makeScreenshot(boolean bRenderMovementPaths) {
		// Without mounted external storage there is nowhere to save, and the editor closes itself.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (!isFinishing())
				Toast.makeText(this, getString(R.string.STR_SD_CARD_NOT_MOUNTED), Toast.LENGTH_LONG).show();
			finish();
		} else {
			String sScreenshotsDir = dirSDCard.getAbsolutePath() + "/MonkeyUFO";
			screenshotsDir = new File(sScreenshotsDir);
			
			// create dir if doesn't exist already
			if (!screenshotsDir.exists() || !screenshotsDir.isDirectory())
				if (!screenshotsDir.mkdirs()) {
					if (!isFinishing())
						Toast.makeText(this, "Coudn't create folder /MonkeyUFO on SD card", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			
			// The editor returns null when it cannot produce the bitmap, and that case shows the
			// too-large popup.
			Bitmap bmpScreenshot = ((GameEditor)game).getScreenshot(bRenderMovementPaths);
			if (bmpScreenshot == null) {
				if (!isFinishing()) {
					Utils.showStyledPopup(this,
							R.string.STR_SCREENSHOT_BITMAP_TOO_LARGE);
				}
			} else {
				// Each file name uses the current time in milliseconds, so each screenshot gets
				// its own file.
				String sScreenshotPath = sScreenshotsDir + "/screenshot_" + System.currentTimeMillis() + ".png";
				
			    try {
			       OutputStream fout = new FileOutputStream(sScreenshotPath);
			       if (fout != null) {
			    	   // Saved as PNG, a lossless format on which Android ignores the quality
			    	   // value of 90.
			    	   bmpScreenshot.compress(Bitmap.CompressFormat.PNG, 90, fout);
			           fout.flush();
			           fout.close();
			           
			           if (!isFinishing()) {
			        	   // The $PATH placeholder in the message is replaced with the file's full
			        	   // path.
			        	   Toast.makeText(this,
			        			   getString(R.string.STR_SCREENSHOT_DONE).replace("$PATH", sScreenshotPath),
			        			   Toast.LENGTH_LONG).show();
			           }
			        }
			     } catch (Exception e) {
			    	 if (e != null)
			    		 e.printStackTrace();
			     }
			    
			   // The bitmap is recycled once writing ends, whether it worked or not.
			   bmpScreenshot.recycle();
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		GameEditor editor = (GameEditor) game;
		
		// In waypoint mode, back leaves that mode and keeps the editor open; otherwise it closes
		// the editor.
		if (editor != null && editor.bIsEditingWaypoints) {
			groupEditorButtons.setVisibility(View.VISIBLE);
			btnStopEditingSpriteMovement.setVisibility(View.GONE);
			txtCurSpriteTooltip.setVisibility(View.GONE);
			
			editor.stopEditingWaypoints();
		} else
			finish();
	}

	
	public GameEditor getGameEditor() {
		return (GameEditor) game;
	}

	
	public void onClick_zoomPlus(View v) {
		getGameEditor().increaseZoom();
	}
	
	public void onClick_zoomReset(View v) {
		getGameEditor().resetZoom();
	}

	public void onClick_zoomMinus(View v) {
		getGameEditor().decreaseZoom();
	}


	public void onClick_toggleZoom(View v) {
		// Opening the zoom view always starts from the reset zoom, and closing it tells the editor
		// through onZoomClosed.
		if (groupZoom.getVisibility() == View.VISIBLE) {
			groupZoom.setVisibility(View.GONE);
			getGameEditor().onZoomClosed(); 
		} else {
			groupZoom.setVisibility(View.VISIBLE);
			getGameEditor().resetZoom();
		}
	}


	@Override
	public void onSpriteDragStarted(Sprite sprite) {
		txtCurSpriteTooltip.setVisibility(View.VISIBLE);
		// Shows the dragged sprite's tooltip until onSpriteDragEnded hides it.
		txtCurSpriteTooltip.setText(sprite.getTooltip(getResources()));
	}


	@Override
	public void onSpriteDragEnded(Sprite sprite) {
		txtCurSpriteTooltip.setVisibility(View.GONE);
	}


	@Override
	public void onStartedEditingWaypointsForSprite(Sprite sprite) {
		txtCurSpriteTooltip.setVisibility(View.VISIBLE);
		// Replaces the select-a-sprite prompt with the tooltip of the sprite whose waypoints are
		// now being edited.
		txtCurSpriteTooltip.setText(sprite.getTooltip(getResources()));
	}
}
