/*
 * Stand-in for the Facebook SDK's error. The sign-in stand-in never raises it.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String sMessage) {
		super(sMessage);
	}
}
