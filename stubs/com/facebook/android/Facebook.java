/*
 * Stand-in for the old Facebook Android SDK sign-in and Graph API client. Sign-in
 * always completes for a local user, and posts are kept in memory (sentPosts)
 * instead of being sent anywhere.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {
	/** Every post made through request(path, params, method), in order. */
	public static final List<Bundle> sentPosts = new ArrayList<Bundle>();

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String sAppId) {}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int nRequestCode, int nResultCode, Intent data) {}

	public String request(String sGraphPath) {
		return "{\"id\":\"local_user\",\"name\":\"Local user\"}";
	}

	public String request(String sGraphPath, Bundle params, String sHttpMethod) {
		sentPosts.add(new Bundle(params));
		return "{\"id\":\"local_user_" + sentPosts.size() + "\"}";
	}
}
