package com.cymeza.monkeyufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** What the screen tests do to and read from the screens, as a player would. */
final class Screens {

	private Screens() {}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
	}

	static String text(View parent, int nId) {
		return ((TextView) parent.findViewById(nId)).getText().toString();
	}

	static void click(View view) {
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks that the styled popup on show asks nMessageResId, and presses its button nBtnId. */
	static void answer(Activity activity, int nMessageResId, int nBtnId) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertEquals(activity.getString(nMessageResId), text(dlg.getWindow().getDecorView(), R.id.txt_popup_message));
		click(dlg.findViewById(nBtnId));
	}

	/** The view that shows this text: a button, or a list row's label. */
	static View find(View v, String sText) {
		if (v instanceof TextView && sText.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), sText);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the button labelled sButton on the activity's screen. */
	static void click(Activity activity, String sButton) {
		click(find(activity.getWindow().getDecorView(), sButton));
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static Sensor addAccelerometer() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(sensor);
		return sensor;
	}

	static void tilt(Sensor accelerometer, float fX, float fY) {
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {fX, fY, 9.8f}).build());
	}
}
