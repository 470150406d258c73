package com.cymeza.monkeyufo.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.analytics.HitBuilders;
import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.R;

public abstract class FacebookPostingActivity extends NFActivity {
	String sFacebookSSOFile = "AndroidSSO_data";
	/**
	 * Application id string passed to the Facebook SDK.
	 */
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	AsyncFacebookRunner asynchFacebookRunner;
	
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		// Forwards the activity result so the SDK can complete the login started by authorize().
		facebook.authorizeCallback(nRequestCode, nResultCode, data);
	}
	
	/** 
	 * Posts a new feed on the user's Facebook wall.
	 * @param sMessage The message displayed in the text area under the image.
	 * @param sName The message in bold that appears under the image.
	 */
	protected void postOnFacebook (final String sMessage, final String sName, final String sLink, final String sDescription, final String sPictureURL) {
		try {
			asynchFacebookRunner = new AsyncFacebookRunner(facebook);
			
			/*
			 * The facebook.authorize function "will open the Facebook login dialog for
			 * authorization and present to the user a list of permissions you are requesting
			 * on behalf of your application."
			 * So it's asking the user for the necessary permissions, in order to perform the operations requested from the app
			 * (post a new feed, in this case). */
			
			facebook.authorize(this, new String[]{"publish_stream","publish_actions"}, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					try {
						facebook.request("me");

						/* Publish a new feed on the user's wall. */
						Bundle params = new Bundle();
						params.putString("message", sMessage);
					    params.putString("name", sName);
					    params.putString("link", sLink);
					    params.putString("description", sDescription);
					    params.putString("picture", sPictureURL);

						String response = facebook.request("me/feed", params, "POST");
						
						// A null, empty or "false" response counts as failure, and so does any
						// response containing "error" anywhere. In that case the whole body
						// becomes the message.
						if (response == null || response.equals("") || response.equals("false")){
							throw new Exception ("Request failed");
						}
						else {
							if (response.contains("error")) {
								throw new Exception (response);
							}
						}
						
						//Record on the app that the feed has been successfully posted
						final SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("HAS_POSTED_ON_FACEBOOK_2", true);
						editor.commit();
						
						// Analytics failures are swallowed so they cannot turn a successful post
						// into an error toast.
						try {
							((App)getApplication()).getAnalTracker().send(new HitBuilders.AppViewBuilder().set("Facebook", "").build());
						}
						catch (Throwable e) {
							if (e != null) {
								e.printStackTrace();
							}
						}
						
						// This is reached only when the post succeeded.
						onPostedOnFacebook ();
					} catch (Exception e) { 
						if (!FacebookPostingActivity.this.isFinishing()) {
							Toast.makeText(FacebookPostingActivity.this, getString(R.string.STR_FAILED_TO_ADD_TO_FACEBOOK)
									+ e.getMessage(), 
									Toast.LENGTH_LONG).show();
						}
					}
				};
				
				@Override public void onFacebookError(FacebookError error) {
					if (!FacebookPostingActivity.this.isFinishing()) {
						Toast.makeText(FacebookPostingActivity.this, error.getMessage(), 
								Toast.LENGTH_LONG).show();
					}
				}
				
				@Override public void onError(DialogError e) {
					if (!FacebookPostingActivity.this.isFinishing()) {
						Toast.makeText(FacebookPostingActivity.this, e.getMessage(), 
								Toast.LENGTH_LONG).show();
					}
				}
				
				// A cancelled login shows nothing.
				@Override public void onCancel() {}
			});
	
		}
		catch (Exception e) {
			// Only exceptions thrown while starting authorize() reach here. Failures inside the
			// callbacks are handled there.
			if (e != null) e.printStackTrace();
			Toast.makeText(this, getString(R.string.STR_FAILED_TO_ADD_TO_FACEBOOK)
					+ e.getMessage(), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	protected abstract void onPostedOnFacebook ();
}
