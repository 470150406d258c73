/*
 * Lets the player choose between tilt and button control of the UFO and set engine power with a
 * slider. onCreate loads engine power and zero tilt from "PREFS" into static Game fields. It then
 * wires the mode toggle, the zero-tilt button and the slider, and shows a one-time calibration
 * popup. Slider moves write Game.fEnginePower and save it at once, while the control-mode toggle
 * saves into App.GAME_PREFS. The main theme plays while the screen is shown, and
 * bShouldStopBgMusicOnPause decides whether pausing stops it.
 */
package com.cymeza.monkeyufo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.NFActivity;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.Game;

public class UFOControlSetupDialog extends NFActivity implements View.OnTouchListener {
    private Button btnUFOControl;
    /**
     * Cleared only by onOK and onBackPressed, so leaving through those keeps the main theme
     * playing; any other pause, such as the app going to the background, stops it.
     */
    private boolean bShouldStopBgMusicOnPause = true;
    private ImageView imgUFOControlValue;
    private Button btnSetZeroTilt;
    float fEnginePower;

    static final float MIN_ENGINE_POWER = 0.3f;
    static final float MAX_ENGINE_POWER = 1.0f;
    public static final int REQUEST_CODE = 1119;

    public void onCreate(Bundle savedInstanceState) {
        System.gc();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_ufo_control_setup);

        // load engine power from prefs
        {
            SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
            Game.fEnginePower = prefs.getFloat("ENGINE_POWER", 0.6f);
            // Clamps the stored value into [0.3, 1.0]; e.g. a stored 1.5 becomes 1.0, while the
            // 0.6 default passes unchanged.
            Game.fEnginePower = Math.max(MIN_ENGINE_POWER, Math.min(MAX_ENGINE_POWER, Game.fEnginePower));

            Game.fZeroDeviceTiltX = prefs.getFloat("ZERO_DEVICE_TILT_X", 0.0f);
            Game.fZeroDeviceTiltY = prefs.getFloat("ZERO_DEVICE_TILT_Y", 6.0f);
        }

        btnUFOControl = (Button) findViewById(R.id.btn_ufocontrol_toggle);
        btnUFOControl.setText(App.bUseAccelerometer ? R.string.STR_CONTROLS_MODE_TILT : R.string.STR_CONTROLS_MODE_BUTTONS);
        // The listener uses imgUFOControlValue and btnSetZeroTilt, which are assigned further
        // down; that works because a click can only be handled after onCreate returns.
        btnUFOControl.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // Below API level 8 (FROYO) tilt control is forced off and nothing is saved, so
                // the toggle can never turn tilt on there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    App.bUseAccelerometer = false;

                    Toast.makeText(UFOControlSetupDialog.this, getString(R.string.STR_ACCELEROMETER_NOT_AVAILABLE_SDK_SMALLER_8), Toast.LENGTH_LONG).show();
                } else {
                    App.bUseAccelerometer = !App.bUseAccelerometer;

                    // This flag goes to GAME_PREFS, where AbstractGameApp reads it at start.
                    SharedPreferences prefs = getSharedPreferences(App.GAME_PREFS, MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("USE_ACCELEROMETER", App.bUseAccelerometer);
                    editor.commit();

                    imgUFOControlValue.setImageResource( App.bUseAccelerometer ? R.drawable.btn_ufocontrol_tilt : R.drawable.btn_ufocontrol_buttons );
                    btnUFOControl.setText( App.bUseAccelerometer ? R.string.STR_CONTROLS_MODE_TILT : R.string.STR_CONTROLS_MODE_BUTTONS );

                    // Zero-tilt calibration only applies in tilt mode, so the button is GONE
                    // (taking no layout space) in button mode; the same rule is applied once at
                    // startup below.
                    btnSetZeroTilt.setVisibility(App.bUseAccelerometer ? View.VISIBLE : View.GONE);

                    GameAudio.playSound(SFX.BUTTON_CLICK);
                }
            }
        });

        imgUFOControlValue = (ImageView) findViewById(R.id.img_ufocontrol_value);
        imgUFOControlValue.setImageResource( App.bUseAccelerometer ? R.drawable.btn_ufocontrol_tilt : R.drawable.btn_ufocontrol_buttons );

        btnSetZeroTilt = (Button) findViewById(R.id.btn_set_zero_tilt);
        btnSetZeroTilt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Game.setCurDeviceTiltAsZero();
            }
        });
        btnSetZeroTilt.setVisibility( App.bUseAccelerometer ? View.VISIBLE : View.GONE );

        ((SeekBar)findViewById(R.id.seekbar_sensitivity)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) { }

            public void onStartTrackingTouch(SeekBar seekBar) { }

            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                onSliderStateChanged(progress / 100.0f);
            }
        });
        // This is the inverse of onSliderStateChanged, e.g. power 0.6 gives (0.6-0.3)/0.7 ≈ 0.43,
        // which is progress 43.
        float fProgress = (Game.fEnginePower - MIN_ENGINE_POWER) / (MAX_ENGINE_POWER - MIN_ENGINE_POWER);
        // Keeps the fraction within 0..1 so the bar position stays within 0..100.
        fProgress = Math.max(0.0f, Math.min(fProgress, 1.0f));
        ((SeekBar)findViewById(R.id.seekbar_sensitivity)).setProgress( Math.round(fProgress * 100) );

        Utils.showStyledPopupOnce(this,
                getString(R.string.STR_TUTORIAL_CALIBRATION),
                "SHOW_TUTORIAL_CALIBRATION_TILT");
    }

    /**
     * Maps a fraction 0..1 linearly onto the power range: 0 gives 0.3, 0.5 gives 0.65, 1 gives
     * 1.0. The value is committed to "PREFS" on every call, which means every slider step, so the
     * next onCreate reads it back.
     */
    public void onSliderStateChanged(float value) {
        Game.fEnginePower = MIN_ENGINE_POWER + (MAX_ENGINE_POWER - MIN_ENGINE_POWER) * value;

        // save engine power to prefs
        {
            SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("ENGINE_POWER", Game.fEnginePower);
            editor.commit();
        }
    }

    public void onOK(View v) {
        bShouldStopBgMusicOnPause = false;
        finish();
    }

    /**
     * Stops the menu music, sets the static difficulty to IMPOSSIBLE and starts GameActivity on
     * the tutorial level asset; the difficulty stays set in Game after this screen is returned to.
     */
    public void onTest(View v) {
        GameAudio.stopBgMusic();
        Game.nGameDifficulty = Constants.GameDifficulty.IMPOSSIBLE;
        String sAssetName = "main/tutorial/level_0.xml";
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("EXTRA_LEVEL_ASSET_NAME", sAssetName);
        startActivity(intent);
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the main theme each time the screen comes back, which also covers returning from
        // the test level, where onTest stopped it.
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

        bShouldStopBgMusicOnPause = false;
        super.onBackPressed();
    }
}
