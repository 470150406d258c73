/*
 * Lists the level files in the "extra" asset folder, shows them as a sortable list and starts the
 * chosen one in GameActivity. onCreate starts LoadExtraLevelsDataTask, which SAX-parses each file
 * in the background through LevelMetadataParser, reads saved award and status from the "PREFS"
 * preferences, and fills itemsList. When loading succeeds, the list is sorted by date, newest
 * first, and shown. A tap stores the row in curLevelItem and opens the start dialog, whose OK
 * button starts GameActivity for a result. onActivityResult then writes the new award and status
 * back to the preferences and refreshes the row.
 */
package com.cymeza.monkeyufo;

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
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.ads.AdsFactory;
import com.cymeza.monkeyufo.engine.ads.AdsHelper;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExtraLevelSelectorActivity extends NFListActivity
{
	public static final boolean ALLOW_TO_SET_CONTROL_MODE_BEFORE_LEVEL = false;
	
	/**
	 * Indexed by award. Index 0 holds 0 and is never read, because showStartLevelDialog starts its
	 * loop at award 1.
	 */
	private static final int[] RES_AWARD_SCORE_VALUE = { 0, R.id.edit_level_score_for_bronze, R.id.edit_level_score_for_silver, R.id.edit_level_score_for_gold };
	
	/**
	 * Index into SortParameter. It is set to DATE, descending, once loading finishes, and a second
	 * tap on the active column flips bIsSortingAscending.
	 */
	private int nSortingParameter;
	private boolean bIsSortingAscending;
	private ProgressBar progressBar;
   	/**
   	 * Created in onPreExecute and shared with myAdapter, so sorting it in place reorders the rows
   	 * on screen.
   	 */
   	private List<GameListItem> itemsList;
   	private GameListItemAdapter myAdapter;
    private int nTotalLevels = 0;
    /**
     * One handler is reused for every file. It writes its result into parsedLevelMetadata, not
     * into a return value.
     */
    private LevelMetadataParser levelMetadataParser = new LevelMetadataParser();
    /**
     * Shared between the task loop and LevelMetadataParser. The loop resets it before each parse
     * so values from one file never carry into the next.
     */
    private Game.LevelMetadata parsedLevelMetadata;
    /**
     * Non-null only while loading runs. onCancelled and onPostExecute clear it, and onCreate
     * checks it so a second load is not started.
     */
    private LoadExtraLevelsDataTask taskLoadLevels;
    private Dialog dlgStartLevel;
    /**
     * The row last tapped in the list. onActivityResult reads it, so it must not change while
     * GameActivity runs.
     */
    private ExtraLevelItem curLevelItem;
	/**
	 * Both arrays are filled by bindSortButtons and indexed by SortParameter values.
	 */
	private Button[] btnSort = new Button[ SortParameter.NUM_OF ];
	private ImageView[] imgSortArrow = new ImageView[ SortParameter.NUM_OF ];
	/**
	 * Set to false when the screen is left with the close button or Back, so onPause leaves the
	 * background music playing.
	 */
	private boolean bShouldStopBgMusicOnPause = true;
	AdsHelper adsHelper;
	
	/**
	 * Reacts only to elements whose local name is "savegame" or "monkeyufosavegame" and builds the
	 * metadata from that element's attributes. A later element with the same name would replace
	 * the earlier result.
	 */
	private class LevelMetadataParser extends DefaultHandler
	{
	    public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	    {
	        if( localName.equals("savegame") || localName.equals("monkeyufosavegame") )
	            parsedLevelMetadata = new Game.LevelMetadata( atts );
	    }
	}
	
	/**
	 * One list row. The name, author, date and award scores come from the level file, and the
	 * award and status come from the preferences.
	 */
	public static class ExtraLevelItem extends GameListItem
	{
		public String sFileName;
		public String sName;
		public String sAuthor;
		public Calendar creationDate;
		public int nStatus;
		public int nAward;
		/**
		 * Indexed by Constants.LevelAward values and copied from the parsed metadata.
		 */
		public int[] nScoreForAward = new int[ Constants.LevelAward.NUM_OF ];
		
		public ExtraLevelItem( int nID )
		{
			super( nID );
		}
		
		/**
		 * Selecting the text views lets them scroll as a marquee when their layout sets that
		 * ellipsize mode.
		 */
		public void fillData( View view )
		{
			TextView txtName = ( TextView )view.findViewById( R.id.txt_extra_level_name );
			txtName.setText( sName );
			txtName.setSelected( true );
			TextView txtAuthor = ( TextView )view.findViewById( R.id.txt_extra_level_author );
			txtAuthor.setText( sAuthor );
			txtAuthor.setSelected( true );
			TextView txtCreationDate = ( TextView )view.findViewById( R.id.txt_extra_level_creation_date );
			// Calendar.MONTH counts from zero, so it indexes the months string array directly.
			String[] asMonths = view.getContext().getResources().getStringArray(R.array.months);
			txtCreationDate.setText( creationDate.get(Calendar.YEAR) + " " + asMonths[creationDate.get(Calendar.MONTH)]
			    + " " + creationDate.get(Calendar.DAY_OF_MONTH) );
			txtCreationDate.setSelected( true );
			ImageView imgStatusAward = ( ImageView )view.findViewById( R.id.img_extra_level_status_award );
			LinearLayout tint = ( LinearLayout )view.findViewById( R.id.tint_extra_level );
			// Rows still AVAILABLE show the available icon under a light white tint with alpha
			// 0x40. Every other status shows the image for nAward under a tint with alpha 0x80.
			if( nStatus == Constants.LevelStatus.AVAILABLE )
			{
				imgStatusAward.setImageResource( R.drawable.level_available );
				tint.setBackgroundColor( 0x40ffffff );
			}
			else
			{
				imgStatusAward.setImageResource( Constants.LevelAward.IMAGE[nAward] );
			    tint.setBackgroundColor( 0x80ffd9b5 );
			}
		}
	}
	
	/**
	 * Returns an Exception instead of throwing it, so that onPostExecute, which runs on the UI
	 * thread, can report the error and close the screen.
	 */
	private class LoadExtraLevelsDataTask extends AsyncTask <Context, Integer, Exception>
	{
		private int nCurParsedLevel = 0;

		@Override
		protected Exception doInBackground( Context... context )
		{
			try
			{
				// Each asset name under "extra" becomes one item, and its index in this array is
				// the item ID.
				String[] asExtraLevels = getAssets().list( "extra" );
				nTotalLevels = asExtraLevels.length;
				SharedPreferences prefs = getSharedPreferences( "PREFS", MODE_PRIVATE );

				// Checking isCancelled stops the loop early when onDestroy cancels the task. Items
				// added before that point stay in the list.
				for( nCurParsedLevel = 0; nCurParsedLevel < nTotalLevels && ( ! isCancelled() ); ++nCurParsedLevel )
				{
					String sExtraLevel = asExtraLevels[ nCurParsedLevel ];
					ExtraLevelItem item = new ExtraLevelItem( nCurParsedLevel );
					item.sFileName = sExtraLevel;
					
					// parse level file
					parsedLevelMetadata = new Game.LevelMetadata();
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// Namespace awareness makes the parser fill in localName, which is the only
					// name LevelMetadataParser compares.
					spf.setNamespaceAware(true);
				    SAXParser sp = spf.newSAXParser();
				    InputStream isFile = getAssets().open( "extra/"+sExtraLevel );
				    if( isFile == null )
				    	throw( new RuntimeException( "Couldn't open extra level " + sExtraLevel ) );
				    sp.parse( new InputSource( isFile ), levelMetadataParser );
				    // Keeps the fields below readable even when parsing left the metadata null.
				    if( parsedLevelMetadata == null )
				    	parsedLevelMetadata = new Game.LevelMetadata();
				    
				    item.sName = parsedLevelMetadata.sLevelName;				    
				    item.sAuthor = parsedLevelMetadata.sLevelAuthor;				    
				    item.creationDate = parsedLevelMetadata.levelCreationDate;
				    // Keys are "Extra" plus the file name plus a suffix, the same keys
				    // onActivityResult writes. A level with no saved data gets award 0 and status
				    // AVAILABLE.
				    item.nAward = prefs.getInt( "Extra" + sExtraLevel + "LEVEL_AWARD", 0 );
					item.nStatus = prefs.getInt( "Extra" + sExtraLevel + "LEVEL_STATUS", Constants.LevelStatus.AVAILABLE );
					for( int nAward = 0; nAward < Constants.LevelAward.NUM_OF; ++nAward )
						item.nScoreForAward[nAward] = parsedLevelMetadata.scoreForAward[nAward];
					
					// The adapter already wraps this list, but setListAdapter is only called in
					// onPostExecute.
					itemsList.add( item );
					// Sends the current index and the total. With 10 files, the first item reports
					// 0 of 10 and the last reports 9 of 10.
					publishProgress( nCurParsedLevel, nTotalLevels );
				}
			}
			catch( Exception e )
			{
				// Any failure ends the whole load. Items parsed before the failure are discarded,
				// because the screen closes.
				return( e );
			}

			return( null );
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Runs on the UI thread before doBackground. It swaps the list group for the progress
			// group and creates the list and adapter that the background loop fills.
			progressBar = ( ProgressBar )findViewById( R.id.progress_extra_levels );
			findViewById( R.id.group_extra_levels_selection ).setVisibility( View.INVISIBLE );
			findViewById( R.id.group_extra_levels_progress ).setVisibility( View.VISIBLE );
			itemsList = new ArrayList<GameListItem>();
			myAdapter = new GameListItemAdapter( getLayoutInflater(), itemsList, R.layout.extra_level_item );
		}
		
		@Override
	    protected void onProgressUpdate( Integer... values )
	    {
			super.onProgressUpdate( values );
			
			// values[1] is the total count and values[0] is the index just finished, as sent by
			// publishProgress.
			progressBar.setMax( values[1] );
			progressBar.setProgress( values[0] );
	    }

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			taskLoadLevels = null;
		}
		
		@Override
		protected void onPostExecute( Exception result )
		{
			super.onPostExecute( result );
			
			// On failure the exception message is shown as a toast, unless the activity is already
			// closing, and the activity finishes.
			if( result != null )
			{
				if( ! isFinishing() )
					Toast.makeText( ExtraLevelSelectorActivity.this, result.getMessage(), Toast.LENGTH_LONG ).show();
				
				taskLoadLevels = null;
				finish();
			}
			else
			{
				findViewById( R.id.group_extra_levels_selection ).setVisibility( View.VISIBLE );
				findViewById( R.id.group_extra_levels_progress ).setVisibility( View.INVISIBLE );
				// Must run before updateSortHeader, which reads the arrow views that this call
				// looks up.
				bindSortButtons();
				setListAdapter( myAdapter );
				nSortingParameter = SortParameter.DATE;
				// Descending order negates Calendar.compareTo, so later creation dates come first.
				bIsSortingAscending = false;
				updateSortHeader();
				sortLevelsList();
				// The tutorial popup is shown only once. The last string is the key that records
				// it was shown.
				if( ! isFinishing() )
					Utils.showStyledPopupOnce( ExtraLevelSelectorActivity.this, getString( R.string.STR_TUTORIAL_EXTRA_LEVELS ), "SHOW_TUTORIAL_EXTRA_LEVELS" );
				
				taskLoadLevels = null;
			}
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		System.gc();
		super.onCreate( savedInstanceState );
		setContentView( R.layout.extra_levels_list );
		// The helper is bound to the ad container in this layout. showAds and hideAds go through
		// it.
		adsHelper = AdsFactory.getAdsHelper( this, R.id.container_admob_extra_levels );
 		if( App.bShowAds )
 			showAds();
 		else
 			hideAds();
		
		Button btnClose = ( Button )findViewById( R.id.btn_close_extra_levels_list );
	    btnClose.setOnClickListener( new View.OnClickListener()
	    {
	        public void onClick( View v )
	        {
	        	GameAudio.playSound( SFX.BUTTON_CLICK );
	    		// Leaving through this button keeps the music playing, because onPause checks the
	    		// flag.
	    		bShouldStopBgMusicOnPause = false;
	            ExtraLevelSelectorActivity.this.finish();
	        }
	    });

	    // Loading starts only when no list has been built yet and no task is running.
	    if( ( itemsList == null ) && ( taskLoadLevels == null ) )
	    {
	    	taskLoadLevels = new LoadExtraLevelsDataTask();
	    	taskLoadLevels.execute( this );
	    }
	}
	
	// Called when the user clicks a level in the list
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
	    super.onListItemClick( l, v, position, id );

		// The position indexes itemsList in its current sorted order, because the adapter shows
		// that same list.
		curLevelItem = ( ExtraLevelItem )itemsList.get( position );
	    showStartLevelDialog();
	}

	@Override
	protected void onActivityResult( int nRequestCode, int nResultCode, Intent data )
	{
		// Only a RESULT_OK reply to GameActivity's request code is handled. Other results leave
		// the stored award and status as they are.
		if( ( nRequestCode == GameActivity.REQUEST_CODE ) && ( nResultCode == RESULT_OK ) )
		{
			// Extract data included in the Intent
	    	Bundle b = data.getExtras();
	    	SharedPreferences prefs = getSharedPreferences( "PREFS", MODE_PRIVATE );
	    	SharedPreferences.Editor editor = prefs.edit();

	    	// Bundle.getInt returns 0 when the extra is missing.
	    	int nNewAward = b.getInt( "EXTRA_NEW_AWARD" );
	    	
			if( curLevelItem != null )
			{
				// update award and status
				if( Game.nGameDifficulty == Constants.GameDifficulty.IMPOSSIBLE )
				{
					if( nNewAward > curLevelItem.nAward )
					{
				    	editor.putInt( "Extra" + curLevelItem.sFileName + "LEVEL_AWARD", nNewAward );
				    	curLevelItem.nAward = nNewAward;
					}
				}

				// Every Throwable from analytics is caught, so a tracking failure cannot stop the
				// status update below.
				try
	    		{
					((App)getApplication()).getAnalTracker().send(new HitBuilders.AppViewBuilder().set("Level_Won_"
							+ Constants.LevelAward.STR[nNewAward], "extra/" + curLevelItem.sFileName).build());
	    		}
	    		catch (Throwable t)
	    		{
	    			if (t != null)
	    				t.printStackTrace();
	    		}
				
		    	// The level is marked COMPLETED after any successful result, whatever the
		    	// difficulty.
		    	curLevelItem.nStatus = Constants.LevelStatus.COMPLETED;
		    	editor.putInt( "Extra" + curLevelItem.sFileName + "LEVEL_STATUS", curLevelItem.nStatus );
		    		
		    	// commit writes the preferences synchronously before the row is redrawn with the
		    	// new values.
		    	editor.commit();
		    	myAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Consecutive indices 0 to 3, with NUM_OF equal to 4. SORT_BUTTON, SORT_ARROW_IMG and STR are
	 * parallel arrays in the same order.
	 */
	interface SortParameter
    {
		int STATUS = 0;
		int NAME = STATUS + 1;
		int AUTHOR = NAME + 1;
		int DATE = AUTHOR + 1;
		int NUM_OF = DATE + 1;
		int[] SORT_BUTTON = { R.id.btn_extra_level_sort_status, R.id.btn_extra_level_sort_name, R.id.btn_extra_level_sort_author,
	    		R.id.btn_extra_level_sort_date };
		int[] SORT_ARROW_IMG = { R.id.img_extra_level_sort_status, R.id.img_extra_level_sort_name, R.id.img_extra_level_sort_author,
				R.id.img_extra_level_sort_date };
		String[] STR = { "status", "name", "author", "date" };
    }

	/**
	 * Shows an arrow only on the active column and picks the ascending or descending bitmap from
	 * bIsSortingAscending.
	 */
	private void updateSortHeader()
	{
		for( int nSortParam = 0; nSortParam < SortParameter.NUM_OF; ++nSortParam )
		{
			if( nSortingParameter == nSortParam )
			{
				imgSortArrow[nSortParam].setVisibility( View.VISIBLE );
				imgSortArrow[nSortParam].setImageBitmap( bIsSortingAscending ? Bitmaps.bmpSortAscending : Bitmaps.bmpSortDescending );
			}
			else
				imgSortArrow[nSortParam].setVisibility( View.INVISIBLE );
		}
	}
	
	/**
	 * Logs the column and direction, sorts itemsList in place, and tells the adapter to redraw.
	 */
	private void sortLevelsList()
	{
		try
		{
	    	((App)getApplication()).getAnalTracker().send(new HitBuilders.AppViewBuilder()
	    			.set( "ExtraLevels_Sorted", SortParameter.STR[nSortingParameter] + "_" + ( bIsSortingAscending ? "asc" : "desc" ) ).build());
		}
		catch (Throwable t)
		{
			if (t != null)
			    t.printStackTrace();
		}
		
		Collections.sort( itemsList, new Comparator<GameListItem>()
		{
			@Override
			public int compare( GameListItem item1, GameListItem item2 )
			{
				ExtraLevelItem extraItem1 = ( ExtraLevelItem )item1;
				ExtraLevelItem extraItem2 = ( ExtraLevelItem )item2;
				int nResult = 0;
				switch( nSortingParameter )
				{
				case SortParameter.STATUS:
					// Subtracting the two statuses orders rows by their numeric status constants.
					nResult = extraItem1.nStatus - extraItem2.nStatus;
					break;
					
				case SortParameter.NAME:
					// String.compareTo compares UTF-16 code units, so capital letters sort before
					// lowercase ones.
					nResult = extraItem1.sName.compareTo( extraItem2.sName );
					break;
					
				case SortParameter.AUTHOR:
					nResult = extraItem1.sAuthor.compareTo( extraItem2.sAuthor );
					break;
					
				case SortParameter.DATE:
					nResult = extraItem1.creationDate.compareTo( extraItem2.creationDate );
					break;
				}
				
				// Descending order is produced by negating the ascending result, so one switch
				// serves both directions.
				if( ! bIsSortingAscending )
					nResult = -nResult;
				
				return( nResult );
			}
		});

		myAdapter.notifyDataSetChanged();
	}

	private void bindSortButtons()
	{
    	// One listener serves all four buttons and finds the column by comparing the clicked view
    	// with btnSort.
    	View.OnClickListener listener = new View.OnClickListener()
    	{
			@Override
			public void onClick( View v )
			{
				for( int nSortParam = 0; nSortParam < SortParameter.NUM_OF; ++nSortParam )
				{
					if( v == btnSort[nSortParam] )
					{
						// Tapping another column keeps the current direction. From date
						// descending, tapping name gives name descending, and tapping name again
						// gives name ascending.
						if( nSortingParameter == nSortParam )
							bIsSortingAscending = ! bIsSortingAscending;
						else
							nSortingParameter = nSortParam;
						
						updateSortHeader();
						sortLevelsList();
						break;
					}
				}
			}
    	};
    	
		for( int nSortParam = 0; nSortParam < SortParameter.NUM_OF; ++nSortParam )
		{
			btnSort[nSortParam] = ( Button )findViewById( SortParameter.SORT_BUTTON[nSortParam] );
			imgSortArrow[nSortParam] = ( ImageView )findViewById( SortParameter.SORT_ARROW_IMG[nSortParam] );
			btnSort[nSortParam].setOnClickListener( listener );
		}
	}
	
	@Override
    public void onResume()
    {
    	System.gc();
        super.onResume();
        
		// Starts the main theme looping each time the screen returns to the foreground.
		GameAudio.startLoopingBgMusic( this, Constants.MusicStyle.TRACKS[Constants.MusicStyle.MAIN_THEME] );
    }
	
	@Override
	public void onPause()
	{
	    super.onPause();
	    
	    // Music stops unless the user is leaving through the close button or Back.
	    if( bShouldStopBgMusicOnPause )
	    	GameAudio.stopBgMusic();
	}
	
    @Override
    public void onDestroy()
    {
    	hideAds();
    	// Cancels a running load and allows its thread to be interrupted. The doInBackground loop
    	// also checks isCancelled.
    	if( taskLoadLevels != null )
    		taskLoadLevels.cancel( true );
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
    	GameAudio.playSound( SFX.BUTTON_CLICK );
		// Same as the close button: the click sound plays and the music keeps going into the
		// previous screen.
		bShouldStopBgMusicOnPause = false;
        super.onBackPressed();
    }

   	private void showAds()
   	{
   		// show admob ad
   		if( App.bShowAds )
   			adsHelper.showAd();
   	}
   	
   	private void hideAds()
   	{
   		adsHelper.hideAd();
   	}
    
	private void showStartLevelDialog()
	{
		// The asset path goes to GameActivity in the intent extra and is also the analytics label.
		String sAssetName = "extra/" + curLevelItem.sFileName;
		try
		{
	    	((App)getApplication()).getAnalTracker().send(new HitBuilders.AppViewBuilder()
	    			.set( "Level_Started", sAssetName ).build());
		}
		catch (Throwable t)
		{
			if (t != null)
			    t.printStackTrace();
		}

		Intent intent = new Intent( this, GameActivity.class );
		intent.putExtra( "EXTRA_LEVEL_ASSET_NAME", sAssetName );

		dlgStartLevel = new NFDialog( this, R.style.dialog_style_no_bg );
		dlgStartLevel.setContentView( R.layout.dlg_start_level );
		dlgStartLevel.setCancelable( true );

		// Clearing the field on dismiss covers every way the dialog closes, including the cancel
		// gesture that setCancelable allows.
		dlgStartLevel.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss( DialogInterface dialog )
			{
				dlgStartLevel = null;
			}
		});
		
		Button btnClose = ( Button )dlgStartLevel.findViewById( R.id.btn_close_start_level_dlg );
	    btnClose.setOnClickListener( new View.OnClickListener()
	    {
	        public void onClick( View v )
	        {
	        	GameAudio.playSound( SFX.BUTTON_CLICK );
				if( dlgStartLevel != null )
					dlgStartLevel.dismiss();
	        	dlgStartLevel = null;
	        }
	    });

		TextView txtTitle = ( TextView )dlgStartLevel.findViewById( R.id.txt_start_level_title );
		txtTitle.setText( curLevelItem.sName );
		TextView txtBriefing = ( TextView )dlgStartLevel.findViewById( R.id.txt_start_level_briefing );
		// Extra levels have no briefing or tutorial text, so both views are hidden.
		txtBriefing.setVisibility( View.GONE );
		TextView txtTutorial = ( TextView )dlgStartLevel.findViewById( R.id.txt_start_level_tutorial );
		txtTutorial.setVisibility( View.GONE );
		
		// Game controls
		dlgStartLevel.findViewById( R.id.group_toggle_controls ).setVisibility( View.GONE ); // hide control switching
		
	    final Button btnToggleDifficulty = ( Button )dlgStartLevel.findViewById( R.id.btn_toggle_level_difficulty );
	    btnToggleDifficulty.setText( getResources().getStringArray(R.array.difficulty)[ Game.nGameDifficulty ] );
		final ImageView imgDifficulty = ( ImageView )dlgStartLevel.findViewById( R.id.img_game_difficulty_value );
	    imgDifficulty.setImageResource( Constants.GameDifficulty.IMG[Game.nGameDifficulty] );
	    final LinearLayout groupAwardScore = ( LinearLayout )dlgStartLevel.findViewById( R.id.group_start_level_awards_score );
	    final TextView txtScoreForAwards = ( TextView )dlgStartLevel.findViewById( R.id.txt_awards_req_score );
    	// Fills the bronze, silver and gold score labels from the level's metadata.
    	for( int nAward = 1; nAward < Constants.LevelAward.NUM_OF; ++nAward )
    	{
    		TextView txtScoreForAward = ( TextView )dlgStartLevel.findViewById( RES_AWARD_SCORE_VALUE[nAward] );
    		txtScoreForAward.setText( "" + curLevelItem.nScoreForAward[nAward] );
    	}
	    // The score requirements appear only at IMPOSSIBLE difficulty or above, the same level at
	    // which onActivityResult saves awards.
	    if( Game.nGameDifficulty >= Constants.GameDifficulty.IMPOSSIBLE )
	    {
	    	groupAwardScore.setVisibility( View.VISIBLE );
	    	txtScoreForAwards.setVisibility( View.VISIBLE );
	    }
	    else
	    {
	    	groupAwardScore.setVisibility( View.GONE );
	    	txtScoreForAwards.setVisibility( View.GONE );
	    }
		
	    btnToggleDifficulty.setOnClickListener( new View.OnClickListener()
	    {
	        public void onClick( View v )
	        {
	            // Cycles through the difficulties. From the last one, NUM_OF - 1, adding one and
	            // taking the modulo wraps to 0.
	            Game.nGameDifficulty += 1;
	            Game.nGameDifficulty %= Constants.GameDifficulty.NUM_OF;
	            btnToggleDifficulty.setText( getResources().getStringArray(R.array.difficulty)[ Game.nGameDifficulty ] );
	    	    imgDifficulty.setImageResource( Constants.GameDifficulty.IMG[Game.nGameDifficulty] );
	    		SharedPreferences prefs = getSharedPreferences( "PREFS", MODE_PRIVATE );
	    	    SharedPreferences.Editor editor = prefs.edit();
	            // The choice is saved as "GAME_DIFFICULTY" and also kept in Game.nGameDifficulty,
	            // which onActivityResult reads when deciding whether to save an award.
	            editor.putInt( "GAME_DIFFICULTY", Game.nGameDifficulty );
	            editor.commit();
	            if( Game.nGameDifficulty >= Constants.GameDifficulty.IMPOSSIBLE )
	    	    {
	            	groupAwardScore.setVisibility( View.VISIBLE );
	            	txtScoreForAwards.setVisibility( View.VISIBLE );
	    	    }
	    	    else
	    	    {
	            	groupAwardScore.setVisibility( View.GONE );
	            	txtScoreForAwards.setVisibility( View.GONE );
	    	    }
	        }
	    });
		
		Button btnOk = ( Button )dlgStartLevel.findViewById( R.id.btn_start_level_ok );
		btnOk.setOnClickListener( new View.OnClickListener()
	    {
	        public void onClick( View v )
	        {
				// The dialog is dismissed before the game starts. curLevelItem is left untouched
				// for the result.
				if( dlgStartLevel != null )
					dlgStartLevel.dismiss();
				dlgStartLevel = null;
		        // The result comes back to onActivityResult. curLevelItem must still refer to this
		        // level at that point.
		        startActivityForResult( intent, GameActivity.REQUEST_CODE );
	        }
	    });

		// Showing a dialog after the activity has started finishing would fail, so it is skipped
		// then.
		if( ! isFinishing() )
			dlgStartLevel.show();
	}
}
