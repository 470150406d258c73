package com.cymeza.monkeyufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
}
