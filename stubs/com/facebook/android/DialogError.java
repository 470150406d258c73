/*
 * Stand-in for the Facebook SDK's dialog error. The sign-in stand-in never raises it.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String sMessage) {
		super(sMessage);
	}
}
