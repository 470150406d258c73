/*
 * Lists the levels of one level pack, whose XML files sit in the asset folder "main/<sku>", and
 * tracks progress through them. onCreate reads the pack extras and starts a background task. For
 * each level, the task parses the XML root element for metadata, merges in the status and award
 * saved in "PREFS", and appends an item to itemsList. Only after the task finishes is the list
 * shown. Tapping an unlocked level opens a start dialog that fixes the difficulty and launches
 * GameActivity for a result. A win then saves completion, the award and pack award counts, and
 * unlocks the following levels. taskLoadLevels stays non-null while the task runs, and
 * nCurrentLevel remembers which level was launched.
 */
package com.cymeza.monkeyufo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.GameListItem;
import com.cymeza.monkeyufo.engine.GameListItemAdapter;
import com.cymeza.monkeyufo.engine.NFDialog;
import com.cymeza.monkeyufo.engine.NFListActivity;
import com.cymeza.monkeyufo.engine.ads.AdsFactory;
import com.cymeza.monkeyufo.engine.ads.AdsHelper;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MainLevelSelectorActivity extends NFListActivity {
	public final static int REQUEST_CODE = 504;
	public final static boolean ALLOW_TO_SET_CONTROL_MODE_BEFORE_LEVEL = false;
	
	/**
	 * Dialog view for each award index's required score. The dialog loop starts at index 1, so the
	 * 0 entry is never looked up.
	 */
	private final static int RES_AWARD_SCORE_VALUE[] = {
		0,
		R.id.edit_level_score_for_bronze, 
		R.id.edit_level_score_for_silver,
		R.id.edit_level_score_for_gold };
	
	/**
	 * Filled in level order by the loading task, so a list position, a level index and the number
	 * in "level_<n>.xml" all coincide.
	 */
	private List<GameListItem> itemsList;
	private GameListItemAdapter myAdapter;

    private Dialog dlgStartLevel;
    
    /**
     * nCurrentLevel is set when a row is tapped and read again when the game result arrives.
     * nTotalLevels is the file count found by the loading task.
     */
    private int nCurrentLevel, nTotalLevels = 0;
    private String sCurrentLevelNameNoSpaces;
    private String levelPackSku, levelsPath;
    private int levelPackTitleResId, levelPackIconResId;
    private int levelPackLevelTitlesArrayResId, tutorialMessagesArrayResId;
    /**
     * A single handler is reused for every level file. It reports what it parses by writing the
     * outer field parsedLevelMetadata rather than returning a value.
     */
    private LevelMetadataParser levelMetadataParser = new LevelMetadataParser();
    private Game.LevelMetadata parsedLevelMetadata;
    
    
    private ProgressBar progressBar;
	/**
	 * Non-null only between starting the load and onPostExecute or onCancelled. onActivityResult
	 * checks it to know whether itemsList is complete.
	 */
	private LoadMainLevelsDataTask taskLoadLevels;
	
	/**
	 * Runs from onPostExecute after loading succeeds, using the resource ids taken from the intent
	 * extras.
	 */
	private void populateListTitle() {
	    TextView txtTitle = (TextView)findViewById(R.id.txt_main_levels_level_pack_title);
	    txtTitle.setText(levelPackTitleResId);
        ImageView imgIcon = (ImageView)findViewById(R.id.img_main_levels_level_pack_icon);
        imgIcon.setImageResource(levelPackIconResId);
	}
	
	// BEGIN Activity Lifecycle Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_levels_list);
		
		// Must run before showAds or hideAds, which both dereference adsHelper; onDestroy relies
		// on it too.
		adsHelper = AdsFactory.getAdsHelper(this, R.id.container_admob_main_levels);
				
		if(App.bShowAds) {
			showAds();
		} else {
			hideAds();
		}
		
		Bundle extras = getIntent().getExtras();
		// Every level-pack field below comes from these extras, so the activity cannot run without
		// them.
		if(extras == null) {
			throw new RuntimeException("Extras are missing in intent!");
		}
		
		levelPackSku = extras.getString( "level_pack_sku" );
		// For example, sku "pack1" gives "main/pack1". The value serves as the asset folder and as
		// the prefix of every per-level preference key.
		levelsPath = "main/" + levelPackSku;
		levelPackTitleResId = extras.getInt( "level_pack_title_res_id" );
		levelPackIconResId = extras.getInt( "level_pack_icon_res_id" );
		levelPackLevelTitlesArrayResId = extras.getInt( "level_pack_level_titles_array_res_id" );
		tutorialMessagesArrayResId = extras.getInt("level_pack_tutorial_messages_array_res_id");
	
		// Guards against starting a second load while a list already exists or a task is running.
		if(itemsList == null && taskLoadLevels == null) {
			taskLoadLevels = new LoadMainLevelsDataTask();
			taskLoadLevels.execute(this);
		}
		
		Button btnClose = (Button)this.findViewById(R.id.btn_close_main_levels_list);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameAudio.playSound(SFX.BUTTON_CLICK);
				// Clearing the flag lets onPause leave the background music playing when this
				// screen closes through this button.
				bShouldStopBgMusicOnPause = false;
				finish();
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The adapter is only attached after loading completes, so position is a valid index into
		// the fully built list.
		MainLevelItem item = (MainLevelItem)itemsList.get(position);
		
		if (item.nStatus == Constants.LevelStatus.LOCKED) {
			Toast.makeText(this, getString(R.string.STR_LEVEL_LOCKED), Toast.LENGTH_LONG).show();
		} else {
			nCurrentLevel = position;
			sCurrentLevelNameNoSpaces = item.sNameNoSpaces;
			showStartLevelDialog();
		}
	}
	
	@Override
	protected void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		// Only GameActivity results with RESULT_OK are processed; losses, cancellations and other
		// request codes change nothing.
		if (nRequestCode == GameActivity.REQUEST_CODE) {
			if (nResultCode == Activity.RESULT_OK) { // the user WON the level.
				Bundle extras = data.getExtras();
				
				SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				// the list items can only be touched once the levels have finished loading
				MainLevelItem curItem = null;
				// While the task is still running, itemsList may not yet contain this index. The
				// in-memory item is therefore updated only after loading has finished, while the
				// preferences are written either way.
				if(taskLoadLevels == null) {
					curItem = (MainLevelItem)itemsList.get(nCurrentLevel);
				}
				
				// Keys join path, name and suffix with no separator. For example, "main/pack1" +
				// "Level_1" + "LEVEL_STATUS" gives "main/pack1Level_1LEVEL_STATUS".
				String sStatusPrefKey = levelsPath + sCurrentLevelNameNoSpaces + "LEVEL_STATUS";
				
				// A level with no saved status counts as AVAILABLE. The old status matters to the
				// award statistics, which only subtract an award from a level that was already
				// completed.
				int nOldStatus = settings.getInt(sStatusPrefKey, Constants.LevelStatus.AVAILABLE);
				int nNewStatus = Constants.LevelStatus.COMPLETED;
				editor.putInt(levelsPath + sCurrentLevelNameNoSpaces + "LEVEL_STATUS",  nNewStatus);
				
				if(curItem != null) {
					curItem.nStatus = Constants.LevelStatus.COMPLETED;
				}
				
				int nOldAward = settings.getInt(levelsPath + sCurrentLevelNameNoSpaces + "LEVEL_AWARD", 0);
				int nNewAward = 0;
		        
				// An award is taken from the result only at IMPOSSIBLE difficulty; otherwise
				// nNewAward stays 0. A stored award is only ever raised, never lowered.
				if (Game.nGameDifficulty == Constants.GameDifficulty.IMPOSSIBLE) {
					nNewAward = extras.getInt("EXTRA_NEW_AWARD");
					
					if (nNewAward > nOldAward) {
						editor.putInt(levelsPath + sCurrentLevelNameNoSpaces + "LEVEL_AWARD", nNewAward);
						if(curItem != null) {
							curItem.nAward = nNewAward;
						}
					}
				}

				// Analytics errors of any kind are caught so that recording the win continues
				// regardless.
				try {
					App app = (App)getApplication();
					app.getAnalTracker()
					.send(new HitBuilders.AppViewBuilder()
					.set("Level_Won_" + Constants.LevelAward.STR[nNewAward], 
							levelsPath + "/level_" + nCurrentLevel + ".xml_" + sCurrentLevelNameNoSpaces)
					.build());
				} catch(Throwable e) {
					if(e!=null) {
						e.printStackTrace();
					}
				}
				
				// Receives nNewAward even when it was not saved because it was lower;
				// updateLevelPackAwardsStats leaves the counts unchanged in that case.
				updateLevelPackAwardsStats(nOldStatus, nNewStatus, nOldAward, nNewAward);
				
				// Unlocks the next levels that are still locked. For example, with the constant at
				// 2 and 10 levels, winning level 8 unlocks only level 9, because 8 + 2 = 10 is out
				// of range.
				for (int i = 1; i <= Constants.NUM_LEVELS_AVAILABLE_AFTER_LAST_COMPLETED; ++i) {
					if (nCurrentLevel + i < nTotalLevels) { //only if the next level exists. If not, this was the last level
						if(taskLoadLevels == null) { // available only if not currently updating the status for the levels in the background
							MainLevelItem nextLevelItem = (MainLevelItem)itemsList.get(nCurrentLevel + i);
							
							String sStatusKey = levelsPath + nextLevelItem.sNameNoSpaces + "LEVEL_STATUS";
							if (nextLevelItem.nStatus == Constants.LevelStatus.LOCKED) {
								editor.putInt(sStatusKey, Constants.LevelStatus.AVAILABLE);
								nextLevelItem.nStatus = Constants.LevelStatus.AVAILABLE;
							}
						}
					}
				}
				
				// The status, the award and any unlocks are committed together here; the adapter
				// then redraws the rows whose items changed.
				editor.commit();
				myAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Keeps one counter per award index for the pack under "NUM_" + award name + sku. A first win
	 * with award 0 adds one to count 0. A completed level going from award 1 to 2 adds one to
	 * count 2 and removes one from count 1. Equal awards cancel out, and a lower new award changes
	 * nothing.
	 */
	private void updateLevelPackAwardsStats(int nOldStatus, int nNewStatus, int nOldAward, int nNewAward) {
		SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		final int nStats[] = new int[Constants.LevelAward.NUM_OF];
		for(int i=0;i<Constants.LevelAward.NUM_OF;++i) {
			nStats[i] = settings.getInt("NUM_" + Constants.LevelAward.STR[i] + levelPackSku, 0);
		}
		
		if (nNewAward >= nOldAward) {
			if (nNewStatus == Constants.LevelStatus.COMPLETED) {
				++nStats[nNewAward];
			}
			
			if (nOldStatus == Constants.LevelStatus.COMPLETED) {
				--nStats[nOldAward];
			}
		}
		
		for(int i=0;i<Constants.LevelAward.NUM_OF;++i) {
			editor.putInt("NUM_" + Constants.LevelAward.STR[i] + levelPackSku, nStats[i]);
		}
		
		editor.commit();
	}
	
	@Override
	public void onResume() {
		System.gc();
		super.onResume();
		
		// Music is restarted on every resume, including the return from a game.
		GameAudio.startLoopingBgMusic(this, Constants.MusicStyle.TRACKS[Constants.MusicStyle.MAIN_THEME]);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
		// The flag is cleared only by the close button and back press, so leaving through those
		// keeps the music playing, while launching a game stops it.
		if(bShouldStopBgMusicOnPause) {
			GameAudio.stopBgMusic();
		}
	}
	@Override
	public void onBackPressed() {
		GameAudio.playSound(SFX.BUTTON_CLICK);
		bShouldStopBgMusicOnPause = false;
		super.onBackPressed();
	}
	@Override
	public void onDestroy() {
		hideAds();
		super.onDestroy();
	}
	// END Activity Lifecycle Methods
	
	 private class LevelMetadataParser extends DefaultHandler {
	        /**
	         * The parser is namespace aware, so localName carries the bare element name. Only the
	         * attributes of an element named "savegame" or "monkeyufosavegame" replace the
	         * metadata.
	         */
	        @Override
	        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
	        	if(localName.equals("savegame") || localName.equals("monkeyufosavegame")) {
	        		parsedLevelMetadata = new Game.LevelMetadata(atts);
	        	} // else we don't care about the rest of the file
	        }
	    }
	
	
	/**
	 * Runs off the UI thread and returns any exception instead of throwing it, so onPostExecute
	 * can report it on the UI thread. The Context parameter is not read.
	 */
	private class LoadMainLevelsDataTask extends AsyncTask<Context, Integer, Exception> {
		
		@Override
		protected Exception doInBackground(Context... params) {
			try {
				// Assumes the folder holds exactly the files "level_0.xml" to "level_<n-1>.xml".
				// The count is what sizes the loop and the name checks.
				String[] asMainLevels = getAssets().list(levelsPath);
				nTotalLevels = asMainLevels.length;
				
				String asLevelTutorialMessages[] = getResources().getStringArray(tutorialMessagesArrayResId);
				
				SharedPreferences saves = getSharedPreferences("PREFS", MODE_PRIVATE);
				
				for(int nCurParsedLevel=0;nCurParsedLevel<nTotalLevels;++nCurParsedLevel) {
					// Cancellation is checked once per level, so a level already being parsed is
					// finished first.
					if(isCancelled()) { break; }
					
					MainLevelItem item = new MainLevelItem(nCurParsedLevel);
					
					// get metadata from the xml in each level
					parsedLevelMetadata = new Game.LevelMetadata();
					// parsedLevelMetadata was just reset to defaults, so a file without a matching
					// root element keeps default scores and modes.
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
		            SAXParser sp = spf.newSAXParser();
		            InputStream isFile = getAssets().open(levelsPath + "/level_" + nCurParsedLevel + ".xml");
		            if(isFile == null) {
		            	throw new RuntimeException("Couldn't open main level " + nCurParsedLevel);
		            }
		            
		            // The stream is closed even if parsing fails. The exception then reaches the
		            // outer catch and ends the whole load.
		            try { sp.parse(new InputSource(isFile), levelMetadataParser); } finally { isFile.close(); }
		            if(parsedLevelMetadata == null) {
		            	parsedLevelMetadata = new Game.LevelMetadata(); // just in case. This shouldn't really happen
		            }
		            
		            // The titles array must have at least one entry per level file, or loading
		            // fails with this message.
		            String asLevelsNames[] = getResources().getStringArray(levelPackLevelTitlesArrayResId);
		            if(asLevelsNames.length < nTotalLevels) {
		            	throw new RuntimeException("The array of level titles for " + levelsPath + " must have " + nTotalLevels + " elements");
		            }
		            
		            item.sName = asLevelsNames[nCurParsedLevel];
		            
		            // Every character that is not a letter or a digit becomes "_", so "Big Jump!"
		            // becomes "Big_Jump_". Because this name is part of the preference keys,
		            // renaming a title detaches its saved progress.
		            item.sNameNoSpaces = item.sName.replaceAll("[^\\p{L}\\p{N}]", "_");
		            
		            // Tutorial messages are optional per level; levels past the end of the array
		            // keep a null subtitle.
		            if(nCurParsedLevel < asLevelTutorialMessages.length) {
		            	item.sSubtitle = asLevelTutorialMessages[nCurParsedLevel];
		            }
		            
		            // With nothing saved, the first NUM_LEVELS_AVAILABLE_AFTER_LAST_COMPLETED
		            // levels start AVAILABLE and the rest start LOCKED.
		            item.nStatus = saves.getInt(levelsPath + item.sNameNoSpaces + "LEVEL_STATUS", (nCurParsedLevel<Constants.NUM_LEVELS_AVAILABLE_AFTER_LAST_COMPLETED) ? Constants.LevelStatus.AVAILABLE : Constants.LevelStatus.LOCKED);
		                        
		            item.nAward = saves.getInt(levelsPath + item.sNameNoSpaces + "LEVEL_AWARD", 0);
		            
		            for(int nAward=0;nAward<item.nScoreForAward.length;++nAward) {
		            	item.nScoreForAward[nAward] = parsedLevelMetadata.scoreForAward[nAward];
		            }
		            
		            item.nAllowedControlMode = parsedLevelMetadata.nAllowedControlsMode;
		            item.nAllowedDifficulty = parsedLevelMetadata.nAllowedDifficulty;
		            
		            // A locked level becomes available if one of the two levels before it has been won
		            if(item.nStatus == Constants.LevelStatus.LOCKED) {
		            	// Earlier items are already in itemsList because levels load in order. The
		            	// unlock made here is in memory only and is not written back to the
		            	// preferences.
		            	for(int i=1;i<=Constants.NUM_LEVELS_AVAILABLE_AFTER_LAST_COMPLETED;++i) {
			            	if((nCurParsedLevel-i >= 0)) { //previous level exists and has already been loaded
			            		MainLevelItem prevItem = (MainLevelItem)itemsList.get(nCurParsedLevel-i);
			            		if(prevItem.nStatus == Constants.LevelStatus.COMPLETED) { // curLevel's prev is won, so change locked to available
			            			item.nStatus = Constants.LevelStatus.AVAILABLE; 
			            			break;
			            		}
			            	}
		            	}
		            }
		            
		            // Items are added from the background thread before the adapter is attached,
		            // which is why the list stays hidden until onPostExecute.
		            itemsList.add(item);
		            
		            // The index is zero-based, so with 10 levels the last update sets progress 9
		            // of max 10.
		            publishProgress(nCurParsedLevel, nTotalLevels);
				}
			} catch(Exception e) {
				return e;
			}
			
			return null;
		}
		 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before doInBackground. It must create itemsList and the
			// adapter here, because the background loop appends to itemsList.
			progressBar = (ProgressBar)findViewById(R.id.progress_main_levels);
			findViewById(R.id.group_main_levels_selection).setVisibility(View.INVISIBLE);
			findViewById(R.id.group_main_levels_progress).setVisibility(View.VISIBLE);
			
			itemsList = new ArrayList<GameListItem>();
			myAdapter = new GameListItemAdapter(getLayoutInflater(), itemsList, R.layout.main_level_item);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			progressBar.setMax(values[1]);
			progressBar.setProgress(values[0]);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clears the flag so that a cancelled load is no longer treated as running.
			taskLoadLevels = null;
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			super.onPostExecute(e);
			
			// On failure, the message is shown unless the activity is already finishing, and then
			// the screen closes.
			if (e != null) {
				if(!isFinishing()) {
					Toast.makeText(MainLevelSelectorActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				
				taskLoadLevels = null;
				
				finish();			
			} else {
				findViewById(R.id.group_main_levels_selection).setVisibility(View.VISIBLE);
				findViewById(R.id.group_main_levels_progress).setVisibility(View.INVISIBLE);
					
				// Attaching the adapter only now means row clicks are possible only on a fully
				// loaded list.
				setListAdapter(myAdapter);
					
				populateListTitle();
					
				taskLoadLevels = null;
			}
		} 
	}
	
	/**
	 * One row of the list. nID is the zero-based level index, which is also shown as the row
	 * number, as in "0. <name>".
	 */
	private static class MainLevelItem extends GameListItem {
    	public String sName, sNameNoSpaces;
    	public String sSubtitle;
    	public int nStatus, nAward;
    	
    	/**
    	 * Required score per award index, copied from the level metadata and shown in the start
    	 * dialog.
    	 */
    	public int nScoreForAward[] = new int[Constants.LevelAward.NUM_OF];
    	public int nAllowedControlMode = Constants.AllowedControlsMode.ALL;
    	public int nAllowedDifficulty = Constants.GameDifficulty.ANY_DIFFICULTY_ALLOWED;
    	
    	public MainLevelItem(int nID) {
    		super(nID);
    	}
    	@Override
		public void fillData(View view) {
    		TextView txtName = (TextView)view.findViewById(R.id.txt_main_level_name);
    		txtName.setText(nID + ". " + sName);
    		
    		TextView txtSubtitle = (TextView)view.findViewById(R.id.txt_main_level_subtitle);
    		txtSubtitle.setText(sSubtitle);
    		
    		ImageView imgStatusAward = (ImageView)view.findViewById(R.id.img_main_level_status_award);
    		final LinearLayout tint = (LinearLayout)view.findViewById(R.id.tint_main_level);
    		// The colors are ARGB, with 0x80 giving roughly half opacity. Any status other than
    		// LOCKED or AVAILABLE is drawn as completed, with the image of its award.
    		if(nStatus == Constants.LevelStatus.LOCKED) {
    			imgStatusAward.setImageResource(R.drawable.level_locked);
    			tint.setBackgroundColor(0x80EBA5A5); //ARGB
    		} else if(nStatus == Constants.LevelStatus.AVAILABLE) {
    			imgStatusAward.setImageResource(R.drawable.level_available);
    			tint.setBackgroundColor(0x40FFFFFF); //ARGB
    		} else {
    			imgStatusAward.setImageResource(Constants.LevelAward.IMAGE[nAward]);
    			tint.setBackgroundColor(0x80FFD9B5); //ARGB
    		}
    	}
	}
	
	private void showAds() {
		// The flag is checked again here, so any caller only shows ads when they are enabled.
		if(App.bShowAds) {
			adsHelper.showAd();
		}
	}
	
	private void hideAds() {
		adsHelper.hideAd();
	}
	
	AdsHelper adsHelper;
	
	/**
	 * Stays true unless the close button or back is pressed, in which case onPause keeps the music
	 * playing.
	 */
	private boolean bShouldStopBgMusicOnPause = true;
	
	/**
	 * Builds the GameActivity intent for the level in nCurrentLevel, then shows a dialog for
	 * choosing difficulty and confirming the start. Its button listeners share dlgStartLevel,
	 * which every dismiss path sets back to null.
	 */
	private void showStartLevelDialog() {
		final String sAssetName = levelsPath + "/level_" + nCurrentLevel + ".xml";
		final Intent intent = new Intent(this, GameActivity.class);
		intent.putExtra("EXTRA_LEVEL_ASSET_NAME", sAssetName);
		
		try {
			App app = (App)getApplication();
			app.getAnalTracker()
			.send(new HitBuilders.AppViewBuilder()
			.set("Level_Started", 
					levelsPath + "/level_" + nCurrentLevel + ".xml_" + sCurrentLevelNameNoSpaces)
			.build());
		} catch(Throwable e) {
			if(e!=null) {
				e.printStackTrace();
			}
		}
		
		String[] asTutorialMessages = getResources().getStringArray(tutorialMessagesArrayResId);
		String sTutorialMessage = null;
		// A missing or too-short array leaves the message null, which also hides the tutorial text
		// below.
		if(asTutorialMessages != null && nCurrentLevel < asTutorialMessages.length) {
			sTutorialMessage = asTutorialMessages[nCurrentLevel];
		}
		intent.putExtra("EXTRA_LEVEL_TUTORIAL_MESSAGE", sTutorialMessage);
		
		dlgStartLevel = new NFDialog(this, R.style.dialog_style_no_bg);
		dlgStartLevel.setContentView(R.layout.dlg_start_level);
		dlgStartLevel.setCancelable(true);
		dlgStartLevel.setOnDismissListener(new DialogInterface.OnDismissListener() {	
			@Override
			public void onDismiss(DialogInterface dialog) {
				dlgStartLevel = null;
			}
		});
		
		Button btnClose = (Button)dlgStartLevel.findViewById(R.id.btn_close_start_level_dlg);
		btnClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				GameAudio.playSound(SFX.BUTTON_CLICK);
				
				if(dlgStartLevel != null) {
					dlgStartLevel.dismiss();
				}
				
				dlgStartLevel = null;
			}
		});
		
		MainLevelItem itemLevel = (MainLevelItem)itemsList.get(nCurrentLevel);
		
		TextView txtTitle = (TextView)dlgStartLevel.findViewById(R.id.txt_start_level_title);
		txtTitle.setText(itemLevel.sName);
		
		TextView txtTutorial = (TextView)dlgStartLevel.findViewById(R.id.txt_start_level_tutorial);
		if(sTutorialMessage != null) {
			txtTutorial.setText(sTutorialMessage);
		} else {
			txtTutorial.setVisibility(View.GONE);
		}
		
		// the control mode can't be chosen before a level
		View vToggleControlsGroup = dlgStartLevel.findViewById(R.id.group_toggle_controls);
		vToggleControlsGroup.setVisibility(View.GONE);
		
		final Button btnToggleDifficulty = (Button)dlgStartLevel.findViewById(R.id.btn_toggle_level_difficulty);
		final ImageView imgDifficulty = (ImageView)dlgStartLevel.findViewById(R.id.img_game_difficulty_value);
		
		// A level with a fixed difficulty overwrites the global Game.nGameDifficulty and locks the
		// toggle. That value stays in the static field after the dialog closes, without being
		// saved to preferences.
		if(itemLevel.nAllowedDifficulty != Constants.GameDifficulty.ANY_DIFFICULTY_ALLOWED) { //this is only used when the level wants a fixed difficulty. If not, it can be -1
			Game.nGameDifficulty = itemLevel.nAllowedDifficulty;
			btnToggleDifficulty.setEnabled(false); 
		}
		
		// Both R.array.difficulty and GameDifficulty.IMG are indexed by the difficulty value, so
		// each needs one entry per difficulty.
		btnToggleDifficulty.setText(getResources().getStringArray(R.array.difficulty)[Game.nGameDifficulty]);
		imgDifficulty.setImageResource(Constants.GameDifficulty.IMG[Game.nGameDifficulty]);
		
		final LinearLayout groupAwardScore = (LinearLayout)dlgStartLevel.findViewById(R.id.group_start_level_awards_score);
		final TextView txtScoreForAwards = (TextView)dlgStartLevel.findViewById(R.id.txt_awards_req_score);
		
		// Starts at 1 to match RES_AWARD_SCORE_VALUE, whose index 0 has no view.
		for(int nAward=1;nAward<Constants.LevelAward.NUM_OF;++nAward) {			
			TextView txt = (TextView)dlgStartLevel.findViewById(RES_AWARD_SCORE_VALUE[nAward]);
			txt.setText("" + itemLevel.nScoreForAward[nAward]);
		}
		
		// Award thresholds are shown only at IMPOSSIBLE or higher, and onActivityResult records
		// awards only at IMPOSSIBLE.
		if(Game.nGameDifficulty >= Constants.GameDifficulty.IMPOSSIBLE) {
			groupAwardScore.setVisibility(View.VISIBLE);
			txtScoreForAwards.setVisibility(View.VISIBLE);
		} else {
			groupAwardScore.setVisibility(View.GONE);
			txtScoreForAwards.setVisibility(View.GONE);
		}
		
		btnToggleDifficulty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles through the difficulties and wraps around. For example, with 3
				// difficulties the sequence is 0, 1, 2, 0. Each choice is saved under
				// "GAME_DIFFICULTY".
				Game.nGameDifficulty++;
				Game.nGameDifficulty %= Constants.GameDifficulty.NUM_OF;
				
				btnToggleDifficulty.setText(getResources().getStringArray(R.array.difficulty)[Game.nGameDifficulty]);
				imgDifficulty.setImageResource(Constants.GameDifficulty.IMG[Game.nGameDifficulty]);
				
				SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("GAME_DIFFICULTY", Game.nGameDifficulty);
				editor.commit();
				
				if(Game.nGameDifficulty >= Constants.GameDifficulty.IMPOSSIBLE) {
					groupAwardScore.setVisibility(View.VISIBLE);
					txtScoreForAwards.setVisibility(View.VISIBLE);
				} else {
					groupAwardScore.setVisibility(View.GONE);
					txtScoreForAwards.setVisibility(View.GONE);
				}
			}
		});
		
		Button btnStart = (Button)dlgStartLevel.findViewById(R.id.btn_start_level_ok);
		btnStart.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(dlgStartLevel != null) {
					dlgStartLevel.dismiss();
				}
				
				dlgStartLevel = null;
				
				// The result arrives in onActivityResult, which relies on nCurrentLevel and
				// sCurrentLevelNameNoSpaces still holding the values set when the row was tapped.
				startActivityForResult(intent, GameActivity.REQUEST_CODE);
			}
		});
		
		// Skips showing the dialog if the activity is already finishing.
		if(!isFinishing()) {
			dlgStartLevel.show();
		}
	}
}
