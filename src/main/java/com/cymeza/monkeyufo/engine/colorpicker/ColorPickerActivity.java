package com.cymeza.monkeyufo.engine.colorpicker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.engine.NFActivity;

/**
 * Lets the user pick an opaque colour with three sliders (red, green, blue). Takes the current
 * colour in the int extra "color" and, on OK, returns the picked one in the same extra with
 * RESULT_OK. Back returns nothing.
 */
public class ColorPickerActivity extends NFActivity
{
	private SeekBar seekRed, seekGreen, seekBlue;
	private View viewPreview;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);

		viewPreview = findViewById(R.id.view_color_preview);
		seekRed = (SeekBar) findViewById(R.id.seekbar_color_red);
		seekGreen = (SeekBar) findViewById(R.id.seekbar_color_green);
		seekBlue = (SeekBar) findViewById(R.id.seekbar_color_blue);

		int nColor = getIntent().getIntExtra("color", Color.BLACK);
		seekRed.setProgress(Color.red(nColor));
		seekGreen.setProgress(Color.green(nColor));
		seekBlue.setProgress(Color.blue(nColor));
		viewPreview.setBackgroundColor(getPickedColor());

		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int nProgress, boolean bFromUser) {
				viewPreview.setBackgroundColor(getPickedColor());
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		};
		seekRed.setOnSeekBarChangeListener(listener);
		seekGreen.setOnSeekBarChangeListener(listener);
		seekBlue.setOnSeekBarChangeListener(listener);

		findViewById(R.id.btn_color_picker_ok).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("color", getPickedColor());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/** @return the colour the sliders show, always opaque. */
	private int getPickedColor()
	{
		return Color.rgb(seekRed.getProgress(), seekGreen.getProgress(), seekBlue.getProgress());
	}
}
