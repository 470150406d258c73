/*
 * Shows a level's settings in the editor and hands the edited values back to the activity that
 * started it. onCreate takes size, colors and wallpaper from the launching intent's extras. It
 * parses the level file named by a path extra with SAX, and LevelMetadataParser swaps in the
 * metadata built from the root element's attributes. Toggle methods and the color pickers store
 * each choice in fields; both pickers share request code 117, and clickedColorPicker tells
 * onActivityResult which one to update. onOK checks the text fields and, only if all pass, returns
 * every value as RESULT_OK extras under the EXTRA_ keys.
 */
package com.cymeza.monkeyufo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cymeza.monkeyufo.engine.NFActivity;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.engine.XMLSerializable;
import com.cymeza.monkeyufo.engine.colorpicker.ColorPickerActivity;
import com.cymeza.monkeyufo.entities.WallpaperType;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Level settings dialog
 */
public class EditorLevelSettingsDialog extends NFActivity {	
	
    /**
     * These keys name both the extras read on start and the extras put on the result; each award's
     * score key is built by appending that award's string to EXTRA_LEVEL_SCORE_FOR.
     */
    public static final String EXTRA_LEVEL_NAME = "EXTRA_LEVEL_NAME";
	public static final String EXTRA_LEVEL_AUTHOR = "EXTRA_LEVEL_AUTHOR";
	public static final String EXTRA_LEVEL_WIDTH = "EXTRA_LEVEL_WIDTH";
	public static final String EXTRA_LEVEL_HEIGHT = "EXTRA_LEVEL_HEIGHT";
	public static final String EXTRA_LEVEL_SCORE_FOR= "EXTRA_LEVEL_SCORE_FOR";
	public static final String EXTRA_LEVEL_COLOR_BG= "EXTRA_LEVEL_COLOR_BG";
	public static final String EXTRA_LEVEL_COLOR_BG_OUTSIDE= "EXTRA_LEVEL_COLOR_BG_OUTSIDE";
	public static final String EXTRA_LEVEL_WALLPAPER = "EXTRA_LEVEL_WALLPAPER";
	public static final String EXTRA_LEVEL_MUSIC_STYLE = "EXTRA_LEVEL_MUSIC_STYLE";
	public static final String EXTRA_ALLOWED_CONTROL_MODE = "EXTRA_ALLOWED_CONTROL_MODE";
	public static final String EXTRA_ALLOWED_DIFFICULTY = "EXTRA_ALLOWED_DIFFICULTY";
	
	public static final int REQUEST_CODE = 88;
	
	/**
	 * Indexed by award number, with slot 0 as a placeholder: the loops in onCreate and onOK start
	 * at award 1, so award 0 gets no field and aeditScore[0] stays null.
	 */
	final int[] SCORE_REQ_EDITTEXT = {0, R.id.edit_level_settings_score_for_bronze, R.id.edit_level_settings_score_for_silver, R.id.edit_level_settings_score_for_gold };
		
	Button btnMusicStyle;
	Button btnAllowedControlMode;
	Button btnAllowedDifficulty;
	
	View pickerColorBG;
	View pickerColorBGOutside;
	
	/**
	 * Colors stay as the raw ints from the extras or the picker result, and are passed straight to
	 * setBackgroundColor and to the result intent.
	 */
	int nColorBG;
	int nColorBGOutside;
	
	/**
	 * Selected indices for the three toggle buttons; each indexes a localized-name table or string
	 * array, so it must stay within that table's range.
	 */
	int nMusicStyle;
	int nAllowedControlMode;
	int nAllowedDifficulty;
	
	EditText editLevelName;
	EditText editLevelAuthor;
	EditText editWorldWidth;
	EditText editWorldHeight;
	EditText[] aeditScore = new EditText[Constants.LevelAward.NUM_OF];
	
	Button btnToggleWallpaper;
	ArrayList<String> wallpapers;
	ImageView imgWallpaper;
	WallpaperType wallpaper;
	
	/**
	 * Starts as defaults and is replaced if the parser meets a root save element; it supplies
	 * name, author, scores, music, control mode and difficulty, while size, colors and wallpaper
	 * come from the extras instead.
	 */
	Game.LevelMetadata editedMetadata;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.dlg_level_settings);
		
		((Button)findViewById(R.id.btn_level_settings_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnMusicStyle = (Button) findViewById(R.id.btn_music_style);
		btnAllowedControlMode = (Button) findViewById(R.id.btn_toggle_allowed_controls_mode);
		btnAllowedDifficulty = (Button) findViewById(R.id.btn_toggle_allowed_difficulty);
		
		Bundle extras = getIntent().getExtras();
		
		// The file path is read under a literal key rather than one of the EXTRA_ constants.
		String sFullPath = extras.getString("EXTRA_LEVEL_FULL_PATH");

		nColorBG = extras.getInt(EXTRA_LEVEL_COLOR_BG);
		nColorBGOutside = extras.getInt(EXTRA_LEVEL_COLOR_BG_OUTSIDE);
		
		editWorldWidth = (EditText) findViewById(R.id.edit_level_settings_width);
		// Width and height arrive as floats but are shown truncated, e.g. 12.7 shows as "12"; onOK
		// parses the text back as a float.
		editWorldWidth.setText("" + (int)extras.getFloat(EXTRA_LEVEL_WIDTH));
		editWorldHeight = (EditText) findViewById(R.id.edit_level_settings_height);
		editWorldHeight.setText("" + (int)extras.getFloat(EXTRA_LEVEL_HEIGHT));
		
		// Read level metadata		
		
		editedMetadata = new Game.LevelMetadata();
		
		// With namespace awareness on, SAX fills in localName, which LevelMetadataParser compares
		// against the element names.
		SAXParserFactory spf = SAXParserFactory.newInstance();	    	
		spf.setNamespaceAware(true);
	    try {
	    	SAXParser sp = spf.newSAXParser();
	    	InputStream isFile = new FileInputStream(sFullPath);
	    	if (isFile != null) {
	    		// The stream is closed even if parsing throws; any parse or read failure is caught
	    		// below, so the dialog still opens with whatever metadata was set by then.
	    		try { sp.parse(new InputSource(isFile), new LevelMetadataParser()); } finally { isFile.close(); }
	    	}
	    }
	    catch (Exception e) {
	    	if (e != null) e.printStackTrace();
	    }
	    
	    if (editedMetadata == null) editedMetadata = new Game.LevelMetadata();
	    	    
		editLevelName = (EditText) findViewById(R.id.edit_level_settings_name);
		editLevelName.setText(editedMetadata.sLevelName);
		
		editLevelAuthor = (EditText) findViewById(R.id.edit_level_settings_author);
		editLevelAuthor.setText(editedMetadata.sLevelAuthor);
		
		// Binds each award's field to its layout id and shows the score read from the level.
		for (int nAward = 1; nAward < Constants.LevelAward.NUM_OF; ++nAward) {						
			aeditScore[nAward] = (EditText)findViewById(SCORE_REQ_EDITTEXT[nAward]);
			aeditScore[nAward].setText("" + editedMetadata.scoreForAward[nAward]);
		}
		
		pickerColorBG = findViewById(R.id.picker_bg_color); 
		pickerColorBG.setBackgroundColor(nColorBG);
		pickerColorBG.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onClick_colorPickerBG();				
			}
		});
		
		pickerColorBGOutside = findViewById(R.id.picker_bg_outside_color); 
		pickerColorBGOutside.setBackgroundColor(nColorBGOutside);
		pickerColorBGOutside.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onClick_colorPickerBGOutside();		
			}
		});
		
		buildWallPapersList();
		imgWallpaper = (ImageView) findViewById(R.id.img_wallpaper);		
		btnToggleWallpaper = (Button) findViewById(R.id.btn_toggle_wallpaper);
		btnToggleWallpaper.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				toggleWallpaper();
			}
		});
		// Must run after imgWallpaper and btnToggleWallpaper are assigned, because
		// setWallpaperSprite updates both; a null name means no wallpaper, while a name with no
		// matching resource throws.
		setWallpaperSprite(extras.getString(EXTRA_LEVEL_WALLPAPER));
		
		nMusicStyle = editedMetadata.nMusicStyle;
		btnMusicStyle.setText(Constants.MusicStyle.LOCALIZED_NAME[nMusicStyle]);
		btnMusicStyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMusicTheme();
			}
		});

		nAllowedControlMode = editedMetadata.nAllowedControlsMode;
		btnAllowedControlMode.setText(Constants.AllowedControlsMode.LOCALIZED_NAME[nAllowedControlMode]);
		btnAllowedControlMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAllowedControlMode();
			}
		});
		
		// The difficulty button's text is set by updateAllowedDifficultyBtn below, because the
		// "any difficulty" value needs its own label.
		nAllowedDifficulty = editedMetadata.nAllowedDifficulty;		
		btnAllowedDifficulty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAllowedDifficulty();				
			}
		});
		
		updateAllowedDifficultyBtn();
		
		((Button) findViewById(R.id.btn_ok_level_settings)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onOK();
			}
		});
	}
    
    /**
     * Checks run in order: name, author, width and height present, width and height positive
     * numbers, then each score; the first failure shows a toast and returns with no result set, so
     * the dialog stays open.
     */
    private void onOK() {
		String sLevelName = editLevelName.getText().toString();
		String sLevelAuthor = editLevelAuthor.getText().toString();
		if (sLevelName.length() == 0) {
			Toast.makeText(this, getString(R.string.STR_LEVEL_ERROR_NAME_EMPTY), Toast.LENGTH_LONG).show();								
		} else if (sLevelAuthor.length() == 0) {
			Toast.makeText(this, getString(R.string.STR_LEVEL_ERROR_AUTHOR_EMPTY), Toast.LENGTH_LONG).show();
		} else {
			String sLevelWidth = editWorldWidth.getText().toString();
			String sLevelHeight = editWorldHeight.getText().toString();
			if (sLevelWidth.length() == 0 || sLevelHeight.length() == 0) {
				Toast.makeText(this, getString(R.string.STR_LEVEL_ERROR_WIDTH_HEIGHT_EMPTY), Toast.LENGTH_LONG).show();
			} else {
				float fLevelWidth = 0.0f;
				float fLevelHeight = 0.0f;
				try {
					// Text such as "abc" makes Float.valueOf throw NumberFormatException, and that
					// exception's message is shown as the toast.
					fLevelWidth = Float.valueOf(sLevelWidth);
					fLevelHeight = Float.valueOf(sLevelHeight);
					if (fLevelWidth <= 0.0f || fLevelHeight <= 0.0f) {
						Toast.makeText(this, getString(R.string.STR_LEVEL_ERROR_WIDTH_HEIGHT_MUST_BE_POSITIVE), Toast.LENGTH_LONG).show();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();	
					return;
				}
				// Save level author in preferences
				SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
				// The author is stored before the scores are checked, so a later score error still
				// leaves the new author saved in preferences.
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("last_level_author", sLevelAuthor);
				prefsEditor.commit();
				
				Intent data = new Intent();
				data.putExtra(EXTRA_LEVEL_NAME, sLevelName);
				data.putExtra(EXTRA_LEVEL_AUTHOR, sLevelAuthor);
				data.putExtra(EXTRA_LEVEL_WIDTH, fLevelWidth);
				data.putExtra(EXTRA_LEVEL_HEIGHT, fLevelHeight);
				// Integer.valueOf rejects text that is not a whole number or is outside int range,
				// e.g. "1.5" or "99999999999", and that ends onOK without a result.
				for (int nAward = 1; nAward < Constants.LevelAward.NUM_OF; ++nAward) {
					String sScore = aeditScore[nAward].getText().toString();
					if (sScore.length() == 0) {
						Toast.makeText(this, getString(R.string.STR_LEVEL_ERROR_SCORE_EMPTY), Toast.LENGTH_LONG).show();
						return;
					} else {
						int nScore = 0;
						try {
							nScore = Integer.valueOf(sScore);							
						} catch (Exception e) {
							Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();							
							return;
						}
						data.putExtra(EXTRA_LEVEL_SCORE_FOR + Constants.LevelAward.STR[nAward], nScore);
					}					
				}
				data.putExtra(EXTRA_LEVEL_COLOR_BG, nColorBG);
				data.putExtra(EXTRA_LEVEL_COLOR_BG_OUTSIDE, nColorBGOutside);
				// With no wallpaper selected the key is left out of the result, so the caller sees
				// it as absent rather than empty.
				if (wallpaper != null) {
					data.putExtra(EXTRA_LEVEL_WALLPAPER, wallpaper.getName());
				}				
				data.putExtra(EXTRA_LEVEL_MUSIC_STYLE, nMusicStyle);
				data.putExtra(EXTRA_ALLOWED_CONTROL_MODE, nAllowedControlMode);
				data.putExtra(EXTRA_ALLOWED_DIFFICULTY, nAllowedDifficulty);
				
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	private void toggleMusicTheme() {
		nMusicStyle++;
		// Cycles through styles 0 to 6, so 6 wraps to 0.
		nMusicStyle %= Constants.MusicStyle.NUM_OF;
		btnMusicStyle.setText(getString(Constants.MusicStyle.LOCALIZED_NAME[nMusicStyle]));
	}   
    
    /**
     * Both pickers start the same request code, so this reference records which one opened the
     * pending picker; onActivityResult compares it by identity.
     */
    View clickedColorPicker = null;
    
    private void onClick_colorPickerBG() {
    	clickedColorPicker = pickerColorBG;
    	Intent i = new Intent(EditorLevelSettingsDialog.this, ColorPickerActivity.class);
    	i.putExtra("color", nColorBG);
    	this.startActivityForResult(i, 117);
    }    
    
    private void onClick_colorPickerBGOutside() {
    	clickedColorPicker = pickerColorBGOutside;
    	Intent i = new Intent(EditorLevelSettingsDialog.this, ColorPickerActivity.class);
    	i.putExtra("color", nColorBGOutside);
    	this.startActivityForResult(i, 117);
    }
    
    /**
     * Taken from a TreeMap's keys, so names are in sorted order, and that order sets the cycle
     * used by toggleWallpaper.
     */
    private void buildWallPapersList() {
        TreeMap<String, XMLSerializable> allWallpapers = ResourcesManager.getInstance().getResourcesOfType(WallpaperType.class);
        wallpapers = new ArrayList<String>(allWallpapers.keySet());
    }
    
    /**
     * Cycles none, first, second, ..., last, then none again; e.g. with list [a, b] and b
     * selected, index 1 becomes 2, which is not below size 2, so the wallpaper is cleared.
     */
    private void toggleWallpaper() {
    	if (wallpaper == null) {
    		if (!wallpapers.isEmpty()) {
    			setWallpaperSprite(wallpapers.get(0));
    		}
    	} else {
    		int index = wallpapers.indexOf(wallpaper.getName());
    		if(index < 0) {
    			// The current wallpaper must be one of the listed names; otherwise there is no
    			// position to advance from.
    			throw new RuntimeException("Wallpaper '" + wallpaper.getName() + "' wasn't found in the list of wallpapers (scenery elements belonging to group 'Background tiles')");    			
    		}
    		index++;
    		if (index >= wallpapers.size()) {
    			setWallpaperSprite(null);
    		} else {
    			setWallpaperSprite(wallpapers.get(index));
    		}
    	}
    }
    
    private void setWallpaperSprite(String wallpaperSpriteTypeName) {
    	if (wallpaperSpriteTypeName != null) {
    		// Looks the type up by name in the resources manager, the same source
    		// buildWallPapersList reads from.
    		wallpaper = (WallpaperType)ResourcesManager.getInstance().getCustomResource(WallpaperType.class, wallpaperSpriteTypeName);
    		if (wallpaper == null) {
    			throw new RuntimeException("Attempting to set wallpaper '" + wallpaperSpriteTypeName + "' but it wasn't found!");
    		}
    	} else {
    		wallpaper = null;
    	}
    	updateWallpaperView();
    }
    
    private void updateWallpaperView() {
    	if (wallpaper == null) {
    		imgWallpaper.setVisibility(View.INVISIBLE);	
			btnToggleWallpaper.setText(R.string.STR_WALLPAPER_NONE);
    	} else {
    		imgWallpaper.setVisibility(View.VISIBLE);
    		// Shows a thumbnail made with argument 100 and labels the button with the wallpaper's
    		// localized name.
    		imgWallpaper.setImageBitmap(wallpaper.getThumbnail(100));
    		btnToggleWallpaper.setText(wallpaper.getLocalizedName());
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	// A cancelled picker leaves both colors unchanged; any other accepted result that did not
    	// come from the main background picker is applied to the outside color.
    	if (requestCode == 117 && resultCode == RESULT_OK) { 
    		int nColor = data.getExtras().getInt("color");
    		if (clickedColorPicker == pickerColorBG) {
    			nColorBG = nColor;
    			pickerColorBG.setBackgroundColor(nColor);
    		} else {
    			nColorBGOutside = nColor;
    			pickerColorBGOutside.setBackgroundColor(nColor);
    		}
    		
    	} 
    }
       
    private void toggleAllowedControlMode() {
    	nAllowedControlMode ++;
    	// Wraps with modulo, so if NUM_OF were 3 the value would go 0, 1, 2, then back to 0.
    	nAllowedControlMode %= Constants.AllowedControlsMode.NUM_OF;
    	
    	btnAllowedControlMode.setText(Constants.AllowedControlsMode.LOCALIZED_NAME[nAllowedControlMode]);
    }
    
    private void toggleAllowedDifficulty() {
    	// Past the last difficulty it wraps to ANY_DIFFICULTY_ALLOWED rather than to 0, so the
    	// cycle includes the "any difficulty" setting.
    	if (++nAllowedDifficulty >= Constants.GameDifficulty.NUM_OF) {
    		nAllowedDifficulty = Constants.GameDifficulty.ANY_DIFFICULTY_ALLOWED;
    	}
    	updateAllowedDifficultyBtn();
    }
    
    private void updateAllowedDifficultyBtn() {    		
    	if (Constants.GameDifficulty.ANY_DIFFICULTY_ALLOWED == nAllowedDifficulty) {
    		btnAllowedDifficulty.setText(R.string.STR_ALLOWED_DIFFICULTY_ALL);
    	} else {    			
    		// Any value other than ANY_DIFFICULTY_ALLOWED is used as an index into the difficulty
    		// string array.
    		btnAllowedDifficulty.setText(getResources().getStringArray(R.array.difficulty)[nAllowedDifficulty]);    		
    	}
    }
	
	/**
	 * An inner class, so it writes the outer dialog's editedMetadata directly; if several matching
	 * elements appear, the last one parsed wins.
	 */
	class LevelMetadataParser extends DefaultHandler {
		
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("savegame") || localName.equals("monkeyufosavegame")) {
				editedMetadata = new Game.LevelMetadata(atts);
			}
		}

		// External entities are never resolved
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Returning an empty source makes any external entity expand to no text.
			return new InputSource(new StringReader(""));
		}
	}
}
