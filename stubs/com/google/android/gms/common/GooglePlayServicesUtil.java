/*
 * Stand-in for the Google Play services check: services are always available,
 * so there is never an error dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int nErrorCode, Activity activity, int nRequestCode, DialogInterface.OnCancelListener cancelListener) {
		return null;
	}
}
