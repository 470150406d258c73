/*
 * Collects a new level's name, author, size and lander type, checks them, and writes a starter XML
 * level file into a MonkeyUFO folder on external storage. The lander choice comes from the
 * LanderType resource keys and is shown as an icon and name that cycle on each button press. The
 * author name and the lander index are kept in the "PREFS" preferences so the next dialog opens
 * with the same values. On success the file's full path goes back to the caller in the result
 * intent and the activity finishes; any failed check leaves the dialog open with a toast.
 */
package com.cymeza.monkeyufo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cymeza.monkeyufo.engine.NFActivity;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.entities.LanderType;
import com.cymeza.monkeyufo.logic.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class EditorNewLevelDialog extends NFActivity {

    public static final int REQUEST_CODE = 11;
    private Button btnToggleLander;
    private ImageView imgLander;
    /**
     * Resource keys of every loaded LanderType, filled by loadLanderTypes; selectedLanderType
     * indexes into this array.
     */
    private String[] landerTypes;
    private String sFullPath = null;
    /**
     * Kept within 0..landerTypes.length-1 by the modulo in the toggle handler and in
     * initLanderToggleButton.
     */
    private int selectedLanderType = 0;
    
    @SuppressWarnings("unchecked")
    public void onCreate(android.os.Bundle savedInstanceState)  {
    	
		System.gc();

		super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_new_level);

        ((Button)findViewById(R.id.btn_ok_new_level)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doCreateLevel(); } });
        ((Button)findViewById(R.id.btn_new_level_close)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });

        // Must run before initLanderToggleButton, which divides by landerTypes.length and indexes
        // the array; if no lander types are loaded, that modulo throws ArithmeticException.
        loadLanderTypes();
        initLanderToggleButton();

        // Populate the last author name from the shared preferences file
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        ((EditText)findViewById(R.id.edit_new_level_author)).setText(prefs.getString("last_level_author", "Unknown author"));

    }
    
    
    private void loadLanderTypes() {
        // The array follows the key set's iteration order, and the saved index read in
        // initLanderToggleButton points into that order, so it only picks the same lander while
        // that order stays the same.
        Set<String> keysLanders = ResourcesManager.getInstance().getResourcesOfType(LanderType.class).keySet();
        landerTypes = new String[keysLanders.size()];
        keysLanders.toArray(landerTypes);
	}


	private void initLanderToggleButton() {
    	imgLander = (ImageView)findViewById(R.id.img_new_level_ufotype);
    	btnToggleLander = (Button)findViewById(R.id.btn_new_level_ufotype);
    	btnToggleLander.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				// Toggle the lander type - the list of landers is circular.
				++selectedLanderType;
				// With three lander types, pressing at index 2 gives 3 % 3 = 0, back to the first.
				selectedLanderType = selectedLanderType % landerTypes.length;
				SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
		        SharedPreferences.Editor prefsEditor = prefs.edit();
		        // Saved on each press, so the next dialog starts with this lander even if no level
		        // is created.
		        prefsEditor.putInt("last_lander_in_new_level", selectedLanderType);
		        prefsEditor.commit();
				updateLanderToggleButton();
			}
		});
    	
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        // The stored index wraps like the toggle, in case fewer lander types are loaded now.
        selectedLanderType = prefs.getInt("last_lander_in_new_level", 0) % landerTypes.length;
        updateLanderToggleButton();
    }

	@SuppressWarnings("unchecked")
	private void updateLanderToggleButton() {		
		
    	// Looks up the resource by its key each time to get the icon and localized name for the
    	// current index.
    	LanderType landerType = (LanderType)ResourcesManager.getInstance().getCustomResource(LanderType.class, landerTypes[selectedLanderType]);
		imgLander.setImageBitmap(landerType.getIcon());
		btnToggleLander.setText(landerType.getLocalizedName());
	}

	// Escapes text for use inside a double-quoted XML attribute value
	private static String escapeXml(String s) {
		// Ampersands must be replaced first; otherwise the "&" inside the entities added by the
		// later replacements would be escaped again, turning &quot; into &amp;quot;.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Reads the four fields, remembers the author, validates, writes the file, then returns its
	 * path; each failure shows a toast and returns without finishing.
	 */
	private void doCreateLevel() {
		
		String sLevelName = ((EditText)findViewById(R.id.edit_new_level_filename)).getText().toString();
		String sLevelWidth = ((EditText)findViewById(R.id.edit_new_level_width)).getText().toString();
		String sLevelHeight = ((EditText)findViewById(R.id.edit_new_level_height)).getText().toString();
		String sLevelAuthor = ((EditText)findViewById(R.id.edit_new_level_author)).getText().toString();

        // Store the level author name in the shared preferences file
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("last_level_author", sLevelAuthor);
        // The author is stored before validation, so it is remembered even when the level is
        // rejected.
        prefsEditor.commit();

        
        // Validate
		if (sLevelName.length() == 0) {
			Toast.makeText(this, getString(R.string.STR_LEVEL_ERROR_NAME_EMPTY), Toast.LENGTH_LONG).show();
			return;
		}
		if (sLevelAuthor.length() == 0) {
			Toast.makeText(this, getString(R.string.STR_LEVEL_ERROR_AUTHOR_EMPTY), Toast.LENGTH_LONG).show();
			return;
		}
		if (sLevelWidth.length() == 0 || sLevelHeight.length() == 0) {
			Toast.makeText(this, getString(R.string.STR_LEVEL_ERROR_WIDTH_HEIGHT_EMPTY), Toast.LENGTH_LONG).show();
			return;
		}
		// Float.valueOf throws NumberFormatException for text such as "abc"; the catch below shows
		// its message instead of a fixed string.
		float fLevelWidth, fLevelHeight;
		try {
			fLevelWidth  = Float.valueOf(sLevelWidth);
			fLevelHeight = Float.valueOf(sLevelHeight);
			if (fLevelWidth <= 0 || fLevelHeight <= 0) {
				Toast.makeText(this, getString(R.string.STR_LEVEL_ERROR_WIDTH_HEIGHT_MUST_BE_POSITIVE), Toast.LENGTH_LONG).show();
				return;
			}
		} catch (Exception ex) {
			Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		// Normalize level name and append the extension
		String sFileName = sLevelName.replace(' ', '_');
		// Only spaces are changed, so "my level" becomes "my_level.xml".
		sFileName += ".xml";
		
		
		FileOutputStream ofs = null;
		OutputStreamWriter osw = null;
		try {
			// Kept in a field because the result intent at the end of this method reads it.
			sFullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "MonkeyUFO" + "/" + sFileName;
			File file = new File(sFullPath);
			// An existing file is never overwritten; returning here leaves both streams null, so
			// the finally block closes nothing.
			if (file.exists()) {
				Toast.makeText(this, getString(R.string.STR_NEW_LEVEL_ERROR_FILE_ALREADY_EXISTS).replace("$FILE", sFullPath), Toast.LENGTH_LONG).show();
				return;
			}
			ofs = new FileOutputStream(file);
			osw = new OutputStreamWriter(ofs);
			
			osw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			osw.append("<savegame \n");
			osw.append("\tlevel_name=\"" + escapeXml(sLevelName) + "\"");
			osw.append("\tlevel_author=\"" + escapeXml(sLevelAuthor) + "\"");
			// Milliseconds since the epoch, as returned by System.currentTimeMillis.
			osw.append("\tcreation_date=\"" + System.currentTimeMillis() + "\"");

			// Print the minimum awards scores
			int nMinScoreForAward = 100;
			// Award index 0 is skipped; each following award needs 50 more points, so with NUM_OF
			// of 4 awards 1, 2 and 3 get 100, 150 and 200.
			for (int nAward = 1; nAward < Constants.LevelAward.NUM_OF; nAward++) {
				osw.append("\tscore_for_" + Constants.LevelAward.STR[nAward] + "=\"" + nMinScoreForAward + "\"");
				nMinScoreForAward += 50;
			}
			osw.append(">");

			osw.append("\t<player name=\"Player 1\"");
			osw.append("\t\tscore=\"0\"");
			osw.append("\t\tlives=\"3\"");
			osw.append("/>");

			osw.append("\t<world name=\"" + escapeXml(sLevelName) + "\"" + "\n");
			osw.append("\t\t" + "width=\"" + fLevelWidth + "\"" + "\n");
			osw.append("\t\t" + "height=\"" + fLevelHeight + "\"" + "\n");
			// Integer.toHexString drops leading zeros and prints negative values as eight digits,
			// so 0xFF000000 becomes "#ff000000".
			osw.append("\t\t" + "color_bg=\"#"+Integer.toHexString(Constants.COLOR_BG) + "\"" + "\n");
			osw.append("\t\t" + "color_bg_outside=\"#"+Integer.toHexString(Constants.COLOR_BG_OUTSIDE) + "\"" + "\n");
			osw.append("\t>");
			
			// Level defaults
			osw.append("\t<lander");
			// Writes the resource key of the lander chosen with the toggle button.
			osw.append("\t\t" + "type=\"" + landerTypes[selectedLanderType] + "\"");
			osw.append("\t\t" + "x=\"100\"");
			osw.append("\t\t" + "y=\"220\"");
			osw.append("\t\t" + "fuel_remaining=\"full\"");
			osw.append("\t\t" + "spawn_point_x=\"100\"");
			osw.append("\t\t" + "spawn_point_y=\"220\"");
			osw.append("\t\t" + "speed_x=\"0\"");
			osw.append("\t\t" + "speed_y=\"0\"");
			osw.append("\t\t/>\"");

			osw.append("\t<landing_platform");
			osw.append("\t\t" + "type=\"Landing platform metallic\"");
			osw.append("\t\t" + "x=\"200\"");
			osw.append("\t\t" + "y=\"250\"");
			osw.append("\t\t/>");

			osw.append("\t</world>");
			osw.append("</savegame>");
			
			osw.flush();
			osw.close();
		} catch (Exception ex) {
			if(ex != null) ex.printStackTrace();
			// The level file could not be written, so there is no level to open.
			Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return;
		} finally {
			// Runs after both success and failure; a close error here is only printed and does not
			// stop the result below.
			try { if(ofs != null) ofs.close(); if(osw != null) osw.close(); } catch(Exception ex) { if(ex != null) ex.printStackTrace(); }
		}


		
		// Only reached after the file was written; the caller reads the path from the
		// "EXTRA_LEVEL_FULL_PATH" extra.
		Intent intent = getIntent();
		intent.putExtra("EXTRA_LEVEL_FULL_PATH", sFullPath);
		setResult(RESULT_OK, intent);
		finish();
		
	}

    
    
}
