package com.cymeza.monkeyufo;

import android.os.Bundle;
import android.view.View;

import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.NFActivity;
import com.cymeza.monkeyufo.logic.Constants;

/**
 * Shows the credits over the start screen. OK and Back close it and keep the menu music playing;
 * leaving the app from here stops the music, as the start screen does.
 */
public class CreditsDialog extends NFActivity {
	private boolean bShouldStopBgMusicOnPause = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_credits);

		findViewById(R.id.btn_credits_ok).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GameAudio.playSound(SFX.BUTTON_CLICK);
				bShouldStopBgMusicOnPause = false;
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// does nothing while the music is already playing
		GameAudio.startLoopingBgMusic(this, Constants.MusicStyle.TRACKS[Constants.MusicStyle.MAIN_THEME]);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bShouldStopBgMusicOnPause) {
			GameAudio.stopBgMusic();
		}
	}

	@Override
	public void onBackPressed() {
		GameAudio.playSound(SFX.BUTTON_CLICK);
		// set before super.onBackPressed, which finishes the activity and leads to onPause
		bShouldStopBgMusicOnPause = false;
		super.onBackPressed();
	}
}
