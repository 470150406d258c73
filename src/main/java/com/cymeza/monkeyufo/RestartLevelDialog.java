/*
 * Shows a restart-level dialog for a crashed lander and reports the player's answer as the
 * activity result. The lander type name arrives as a string extra, is resolved to a LanderType
 * through ResourcesManager, and its falling-down icon fills the image view. "Yes" returns
 * RESULT_OK and "No" returns RESULT_CANCELED, both carrying the launching intent back.
 */
package com.cymeza.monkeyufo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.NFActivity;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.entities.LanderType;

public class RestartLevelDialog extends NFActivity {
	public static final String EXTRA_LANDER_TYPE = "EXTRA_LANDER_TYPE";
	public static final int REQUEST_CODE = 15;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_restart_level);
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String landerTypeName = (String) extras.get(EXTRA_LANDER_TYPE);
				LanderType landerType = (LanderType)
						ResourcesManager.getInstance().getCustomResource(LanderType.class, landerTypeName);
				Bitmap bmpCrashed = landerType.getFallingDownIcon();
				ImageView imgFallingDown = (ImageView)findViewById(R.id.img_falling_down);
				imgFallingDown.setImageBitmap(bmpCrashed);
			}
		}
		
		findViewById(R.id.btn_restart_level_yes).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The launching intent is handed back unchanged, so the caller receives the same
				// extras, including the lander type name.
				setResult(Activity.RESULT_OK, getIntent());
				finish();
			}
		});
		findViewById(R.id.btn_restart_level_no).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Only the "No" path stops the background music; "Yes" leaves it playing for the
				// restarted level.
				GameAudio.stopBgMusic();
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
			}
		});
	}
}
