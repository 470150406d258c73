/*
 * Lists the level XML files kept in a MonkeyUFO folder on external storage, so that one can be
 * opened in the editor or a new one created. On each resume with no load running, a background
 * task checks the storage, creates the folder if needed, and parses every .xml file with a SAX
 * handler that writes into the shared parsedLevelMetadata field. Files that fail to parse are
 * renamed. When the task ends, the UI thread swaps the progress view for the list, sorts the items
 * by file name and binds the adapter. bShouldStopBgMusicOnPause keeps the music playing across
 * screens that this activity opens itself.
 */
package com.cymeza.monkeyufo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.GameListItem;
import com.cymeza.monkeyufo.engine.GameListItemAdapter;
import com.cymeza.monkeyufo.engine.NFListActivity;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EditLevelSelectorActivity extends NFListActivity {
	
    /**
     * Returns its failure as a value instead of throwing, so onPostExecute can show the message on
     * the UI thread; null means every file was handled, even if some were rejected.
     */
    private class LoadEditLevelsDataTask extends AsyncTask<Context, Integer, Exception> {

    	private int nCurParsedLevel = 0;
    	
		@Override
		protected Exception doInBackground(Context... params) {

			try {
		    	// check SD card 
		    	if (!Environment.getExternalStorageState()
		    			.equals(Environment.MEDIA_MOUNTED)) {     
		    		// sd card cannot be accessed
		    		// show error and stop
		    		String sCardNotMounted = getString(R.string.STR_SD_CARD_NOT_MOUNTED);
		    		// Caught by the outer catch and returned, so onPostExecute shows this text and
		    		// closes the activity.
		    		throw new RuntimeException(sCardNotMounted);
		    	}

		    	// get levels info
    	    	File dirSDCard = Environment.getExternalStorageDirectory();
    	    	final String sLevelsDir = dirSDCard.getAbsolutePath() + "/MonkeyUFO";
    	    	dirLevels = new File(sLevelsDir);

    	    	// If a plain file already sits at this path, exists() is true but isDirectory() is
    	    	// false, and mkdirs then fails, which lands in the error path.
    	    	if (!(dirLevels.exists() && dirLevels.isDirectory())) {
    	    		// show error when trying to attempt directory creation
    	    		if (!dirLevels.mkdirs()) {
    	    			throw new RuntimeException("Coudn't create folder /MonkeyUFO on SD card");    	    			
    	    		} 
    	    	} 

    	    	// Only names ending exactly in .xml pass, so files renamed with a "bad" suffix are
    	    	// skipped on later loads.
    	    	String[] asLevelsOnSDCard = dirLevels.list(
    	    			new FilenameFilter() {       
		    	            public boolean accept(File dir, String filename)
		    	            { return ((dir == dirLevels) && filename.endsWith(".xml")); }
		    	        } 
					); 
    	    	
    	    	// Also serves as the progress bar maximum through publishProgress.
    	    	nTotalLevels = asLevelsOnSDCard.length;    	    	
    	    	// Counts only files that parsed, so IDs stay consecutive: with three files where
    	    	// the second fails, the items get IDs 0 and 1.
    	    	int nLevelIndex = 0;

    	    	// read all levels, parse info and add them to levels list. Any errors found will disable level and display Toast.

    	    	for (nCurParsedLevel = 0; nCurParsedLevel < nTotalLevels; nCurParsedLevel ++) {

					// 1. cancel task if necessary
					if (isCancelled()) return null; // no exception!

    	    		// 2. parse one level
    	    		SAXParserFactory spf;
    	    		SAXParser sp;

    	    		// Reset for each file, so a file with no matching root element gets default
    	    		// metadata rather than the previous file's.
    	    		parsedLevelMetadata = new Game.LevelMetadata();

    	    		final String sFilePath = sLevelsDir + "/" + asLevelsOnSDCard[nCurParsedLevel];

    	    		try {
    	    			spf = SAXParserFactory.newInstance();
    	    			spf.setNamespaceAware(true);
    	    			sp = spf.newSAXParser();
    	    			InputStream isFile = new FileInputStream(sFilePath);
    	    			if (isFile != null) {
    	    				InputSource input = new InputSource(isFile);
    	    				LevelMetadataParser levelMetadataParser = new LevelMetadataParser();
    	    				// During parse the handler may replace parsedLevelMetadata from the
    	    				// root element's attributes; the finally block closes the stream even
    	    				// when parsing throws.
    	    				try { sp.parse(input, levelMetadataParser); } finally { isFile.close(); }
    	    			}

    	    			if (parsedLevelMetadata == null) parsedLevelMetadata = new Game.LevelMetadata();

    	    			// 3. add level to list
    	    			EditLevelItem item = new EditLevelItem(nLevelIndex++);
    	    			item.sFileName = asLevelsOnSDCard[nCurParsedLevel];
    	    			item.sLevelName = parsedLevelMetadata.sLevelName;
    	    			itemsList.add(item);
    	    		} catch (final Exception e) {

    	    			// Any failure while opening or parsing this file ends up here, and the
    	    			// loop goes on to the next file instead of aborting the whole load.
    	    			e.printStackTrace();
    	    			// Toasts must be created on the UI thread; the isFinishing check avoids
    	    			// showing one after the activity has started closing.
    	    			runOnUiThread(
    	    					new Runnable() {
    	    						public void run()  {
    	    							if (!isFinishing()) {Toast.makeText(EditLevelSelectorActivity.this
    	    									, "Error in " + sFilePath + ": " + e.getMessage(), Toast.LENGTH_LONG).show();}
    	    						}
    	    					}
    	    			);    				

    	    			try {
    	    				File fileRenameFrom = new File(sFilePath);

    	    				if (fileRenameFrom.exists()) {

    	    					// append "bad" to the file name so that it doesn't get parsed anymore.

    	    					final String sNewName = sFilePath + "bad";

    	    					File fileRenameTo = new File(sNewName);

    	    					if (fileRenameFrom.renameTo(fileRenameTo)) {
    	    						// message
    	    						runOnUiThread(
    	    								new Runnable() {
    	    									public void run()  {
    	    										if (!isFinishing()) {Toast.makeText(EditLevelSelectorActivity.this
        	    										, "Renamed " + sFilePath + " to " + sNewName, Toast.LENGTH_LONG).show();}
    	    									}
    	    								}
    	    						);    								    							
    	    					} else {
    	    						// message
    	    						runOnUiThread(
        	    							new Runnable() {
    	    									public void run()  {
    	    										if (!isFinishing()) {Toast.makeText(EditLevelSelectorActivity.this
        	    										, "Error while renaming " + sFilePath + " to " + sNewName, Toast.LENGTH_LONG).show();}
    	    									}
    	    								}
    	    						);    								
    	    					}
    	    				}
    	    			} catch (final Exception eRenameError) {
    	    				runOnUiThread(
        	    					new Runnable() {
        	    						public void run()  {
			    	    					if (!isFinishing()) {Toast.makeText(EditLevelSelectorActivity.this
			    	    						, eRenameError.getMessage(), Toast.LENGTH_LONG).show();}
        	    						}
        	    					}
        	    			);    	    				
    	    			}
    	    		}

    				// 4. update the progress bar
    				publishProgress(nCurParsedLevel, nTotalLevels);    				    	    			
    	    	}

    	    	return null; // no exception


			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before the background work; a fresh list and adapter are made
			// for each load, so a reload starts empty.
			progressBar = ((ProgressBar) findViewById(R.id.progress_main_levels));
			findViewById(R.id.group_edit_levels_selection).setVisibility(View.INVISIBLE);
			findViewById(R.id.group_edit_levels_progress).setVisibility(View.VISIBLE);
			
	        itemsList = new ArrayList<GameListItem>();
	    	myAdapter = new GameListItemAdapter(getLayoutInflater()
	    			, itemsList, R.layout.edit_level_item);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			progressBar.setMax(values[1]); //nTotalLevels
			progressBar.setProgress(values[0]); //nParsedLevels  
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Clearing the reference lets the next onResume start a new load.
			taskLoadLevels = null;
		}

		@Override
		protected void onPostExecute(Exception e) {
			super.onPostExecute(e);

			if (e != null) { 
				// we got an exception. 
				// show error and close activity.
				if (!isFinishing()) {Toast.makeText(EditLevelSelectorActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();}
				// Cleared before finish() so no stale task reference remains.
				taskLoadLevels = null;

				finish(); // close activity, a message was displayed.

			} else {

				// display content

				findViewById(R.id.group_edit_levels_selection).setVisibility(View.VISIBLE);
				findViewById(R.id.group_edit_levels_progress).setVisibility(View.INVISIBLE);

				// The adapter holds itemsList, which the background loop filled.
				setListAdapter(myAdapter); 

				TextView txtEmpty = (TextView)findViewById(R.id.txt_edit_levels_empty);
				TextView txtTitle = (TextView)findViewById(R.id.txt_edit_levels_list_title);

				// An empty folder, or one where every file failed, shows the empty-state text
				// instead of the title.
				if (itemsList.isEmpty()) {
					txtEmpty.setVisibility(View.VISIBLE);
					txtTitle.setVisibility(View.GONE);	                	
				} else {
					txtEmpty.setVisibility(View.GONE);
					txtTitle.setVisibility(View.VISIBLE);	                	
				} 

				// Sorts after binding; items keep the IDs assigned in parse order, not in sorted
				// order.
				sortLevels();

				// Because this is cleared after every finished load, each later onResume, such as
				// a return from the editor, rescans the folder.
				taskLoadLevels = null;
			}
		}	    		
    }

    /**
     * One row per parsed level file; fillData shows the file name and the quoted level name from
     * the metadata.
     */
    private static class EditLevelItem extends GameListItem {

		public String sFileName;
    	public String sLevelName;

		public EditLevelItem(int nID) {
			super(nID);
		}

		@Override
		public void fillData(View view) {
			((TextView)(view.findViewById(R.id.txt_edit_level_filename))).setText(sFileName);
			((TextView)(view.findViewById(R.id.txt_edit_level_name))).setText("\"" + sLevelName + "\"");
		}    	
    }
    
	private GameListItemAdapter myAdapter;
	private List<GameListItem> itemsList;
	private LoadEditLevelsDataTask taskLoadLevels;
	private int nTotalLevels = 0;
    private ProgressBar progressBar;
	
	private File dirLevels;
    private Game.LevelMetadata parsedLevelMetadata;

    /**
     * Set to false just before this activity opens another screen or closes itself, so the theme
     * music is not stopped in between; reset in onActivityResult.
     */
    private boolean bShouldStopBgMusicOnPause = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Requests a collection while the screen is loading, before the game needs memory.
    	System.gc();// no time critical operation here. Save memory for later.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_levels_list);
    	ListView listView = getListView();

    	// The footer sits just after the last level row, so onListItemClick recognises it by
    	// position == itemsList.size().
    	TextView viewFooter = new TextView(this);
    	viewFooter.setText(getString(R.string.STR_NEW_LEVEL));
    	viewFooter.setTextSize(12.0F * App.fGlobalScaling);
    	viewFooter.setTypeface(App.fontCommon);
    	viewFooter.setTextColor(Color.BLACK);
    	viewFooter.setPadding(5, 5, 5, 5);
    	viewFooter.setBackgroundColor(Color.rgb(0x99, 0xBB, 0xFF));
    	listView.addFooterView(viewFooter);
    	
        Button btnClose = (Button)findViewById(R.id.btn_close_edit_levels_list);
        btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(android.view.View v) {
				GameAudio.playSound(SFX.BUTTON_CLICK);
				// Keeps the music playing into the screen that is shown once this one closes.
				bShouldStopBgMusicOnPause = false;
				finish();
			}
		});    	
    }    

	@Override
	public void onResume() {
		
		System.gc();// no time critical operation here. Save memory for later.
		
	    super.onResume();

		// get levels info
        if (taskLoadLevels == null){
            // The null check prevents a second load from starting when the activity resumes while
            // the first is still running.
            taskLoadLevels = new LoadEditLevelsDataTask();         
            taskLoadLevels.execute(this);
        }
        
        // Called on every resume, so the theme also restarts after returning from another screen.
        GameAudio.startLoopingBgMusic(this, Constants.MusicStyle.TRACKS[Constants.MusicStyle.MAIN_THEME]);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (bShouldStopBgMusicOnPause)
			GameAudio.stopBgMusic();
	}

	@Override
	public void onBackPressed() {
		GameAudio.playSound(SFX.BUTTON_CLICK);
		bShouldStopBgMusicOnPause = false;
		super.onBackPressed();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

    	// The footer's position equals the item count, because the footer comes after all level
    	// rows.
    	if (position == itemsList.size()) {
    		// this is the 'add new level' footer    	
    		
    		bShouldStopBgMusicOnPause = false;
    		
			Intent intent = new Intent(this, EditorNewLevelDialog.class);
			// Only this request code is handled in onActivityResult; the editor's result is
			// ignored.
			startActivityForResult(intent, EditorNewLevelDialog.REQUEST_CODE);    		
			
    	} else {
    		// user selected another level

    		EditLevelItem item = (EditLevelItem) itemsList.get(position);
    		String sFullPath = dirLevels.getAbsolutePath() + "/" + item.sFileName;

    		// launch activity and stop current loop music    			
			Intent i = new Intent(this, EditorActivity.class);
			// Uses the same extra key as the path that the new-level dialog returns, which is read
			// in onActivityResult.
			i.putExtra("EXTRA_LEVEL_FULL_PATH", sFullPath);			
			startActivityForResult(i, EditorActivity.REQUEST_CODE);
    	}
	}	
	
    @Override
    protected void onActivityResult(int nRequestCode, int nResultCode, Intent data)    {
    	// Restores the default, so a later pause that this activity did not cause stops the music
    	// again.
    	bShouldStopBgMusicOnPause = true;
    	
    	// Only an OK result from the new-level dialog is acted on; the editor's result falls
    	// through.
    	if (
    		(nRequestCode == EditorNewLevelDialog.REQUEST_CODE) &&
    		(nResultCode == Activity.RESULT_OK)
    	) {
	    	// The dialog's result carries the full path of the new level, which is passed on
	    	// unchanged to the editor.
	    	String sFullPath = data.getExtras().getString("EXTRA_LEVEL_FULL_PATH");

    		Intent i = new Intent(this, EditorActivity.class);
    		i.putExtra("EXTRA_LEVEL_FULL_PATH", sFullPath);			
    		startActivity(i);
    	}
    }
	
	private void sortLevels() {
		// Orders rows by file name with String.compareTo, which is case-sensitive, so "B.xml"
		// sorts before "a.xml".
		Collections.sort(	
				itemsList, 
				new Comparator<GameListItem> () {

					public int compare(GameListItem o1, GameListItem o2) {
						EditLevelItem item1 = (EditLevelItem) o1;
						EditLevelItem item2 = (EditLevelItem) o2;
						return item1.sFileName.compareTo(item2.sFileName);
					}    		
				}
		);
	}

    /**
     * Inspects only the element names, never the text, and takes the level metadata from the
     * attributes of a savegame or monkeyufosavegame element; all other elements are ignored.
     */
    class LevelMetadataParser extends DefaultHandler {
    	
    	//Event Handlers
        @Override
    	public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
    	{    		        	
        	// localName is filled in because the factory was made namespace-aware.
        	if (
        		localName.equals("savegame") ||
        		localName.equals("monkeyufosavegame")
        	   ) {
    			// Writes straight into the activity field that the parse loop reads once parse
    			// returns.
    			parsedLevelMetadata  = new Game.LevelMetadata(atts);
        	}        	        	        
    	} 
    }    
}
