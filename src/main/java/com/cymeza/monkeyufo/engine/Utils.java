/*
 * Static helpers shared across the engine: number formatting, XML attribute reading, hit testing,
 * a single styled popup dialog, reversible encoding of stored values, a connectivity check, file
 * download, and font application. The popup is held in one static field. Each showStyledPopup
 * overload funnels into the twelve-argument version, which first dismisses any previous popup, and
 * setProgressInPopup and dismissPopup act on that same dialog. Encoding and decoding both use a
 * seed array built from the lengths of Build fields, so values decode only on the device that
 * wrote them.
 */
package com.cymeza.monkeyufo.engine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;

import org.xml.sax.Attributes;

public class Utils
{

	/**
	 * The only popup that is open; showStyledPopup replaces it and dismissPopup clears it.
	 */
	private static Dialog dialog;

	/**
	 * Logs the message, localized message and full stack trace under one tag, and ignores a null
	 * exception.
	 */
	public static void log(Exception e)
	{
		if (e != null)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.e("GameInterface", e.getMessage() + "\n" + e.getLocalizedMessage() + "\n" + sw.toString());
		}
	}

	public static String printFloatNiceWith1DigitAfterComma(float fValue)
	{
		// Works on the absolute value and puts the sign in front. A tenth digit is added only when
		// there is a fractional part: -1.25 gives round(12.5) = 13, printed as "-1.3", while 2.0
		// prints as "2". A tiny fraction such as 0.01 prints as "0.0".
		StringBuilder sb = new StringBuilder(fValue < 0 ? "-" : "");
		// Rounded to tenths first, so that 2.96 carries over to 3.0 instead of giving 2.10.
		long nTenths = Math.round(Math.abs(fValue) * 10.0);
		int nWholePart = (int)Math.abs(fValue);
		float fAfterCommaPart = Math.abs(fValue) - nWholePart;
		sb.append(nTenths / 10);
		if (fAfterCommaPart > 0 && fAfterCommaPart < 1.0)
		{
			sb.append(".").append(nTenths % 10);
		}
		return sb.toString();
	}

	public static String printFloatNice(float value)
	{
		// Whole values print without a decimal part, so 3.0f gives "3", while 2.5f keeps the
		// float's own text, "2.5".
		if ((int) value == value)
		{
			return "" + (int) value;
		}

		return "" + value;
	}

	/**
	 * Returns the value or throws. The message names the attribute, the tag and, if given, the
	 * parent tag.
	 */
	public static String getAttribute(Attributes atts, String sAttributeName, String sTag, String sParentTag)
	{
		String sValue = atts.getValue(sAttributeName);
		if (sValue == null)
		{
			throw new RuntimeException("attribute '" + sAttributeName + "' not found in " + sTag +
					(sParentTag == null ? "" : " of " + sParentTag));
		}

		return sValue;
	}

	/**
	 * Returns the first matching index, or -1 when no element is equal.
	 */
	public static int getIndexIn(String[] sWhere, String sWhat)
	{
		for (int i = 0; i < sWhere.length; i++)
		{
			if (sWhere[i].equals(sWhat))
			{
				return i;
			}
		}
		return -1;
	}

	public static boolean isPixelInsideRect(Rect rect, int nPixelX, int nPixelY)
	{
		// Left and top edges are inside, right and bottom edges are not: for Rect(0,0,10,10), x =
		// 9 is inside and x = 10 is outside.
		return nPixelX >= rect.left && nPixelX < rect.right
				&& nPixelY >= rect.top && nPixelY < rect.bottom;
	}

	/**
	 * Shows a message with a single OK button that closes it, at most once for each preference
	 * key.
	 */
	public static void showStyledPopupOnce(final Activity context, String sMessage, final String sKey)
	{
		showStyledPopup(context,
				null,
				sMessage,
				context.getString(R.string.STR_OK),
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissPopup();
					}
				},

				null,
				null,

				null,
				null,

				false,
				true,
				sKey
		);
	}

	public static void dismissPopup()
	{
		// The field is cleared even if dismiss throws, so the next popup starts fresh.
		if (dialog != null)
		{
			try
			{
				dialog.dismiss();
			}
			catch (Exception e)
			{
				Log.e(App.TAG, e.getMessage());
			}
			dialog = null;
		}
		else
		{
			Log.d(App.TAG, "dismissPopup: dialog already closed");
		}
	}

	public static void showStyledPopup(final Activity context,
			String sHeader,
			String sMessage,

			String sBtn0Text,
			OnClickListener onClick0,

			String sBtn1Text,
			OnClickListener onClick1,

			String sBtn2Text,
			OnClickListener onClick2,
			final boolean bShowProgressBar,
			final boolean bOnce,
			String sPrefKey)
	{
		// The flag defaults to true for an unseen key. It is written as false before the dialog is
		// built, so the key is used up even when the activity is finishing and nothing is shown.
		if (bOnce)
		{
			final SharedPreferences prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
			boolean bShouldShow = prefs.getBoolean(sPrefKey, true);
			if (!bShouldShow)
			{
				return;
			}
			else
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(sPrefKey, false);
				editor.commit();
			}
		}

		// Only one popup exists at a time, and the new one takes over the static field.
		dismissPopup();

		dialog = new NFDialog(context, R.style.dialog_style_no_bg);

		dialog.setContentView(R.layout.popup);
		dialog.setCancelable(false);
		TextView txtHeader = (TextView) dialog.findViewById(R.id.txt_popup_header);
		if (sHeader == null)
		{
			txtHeader.setVisibility(View.GONE);
		}
		else
		{
			txtHeader.setText(sHeader);
		}
		TextView txtMessage = (TextView) dialog.findViewById(R.id.txt_popup_message);
		txtMessage.setText(sMessage);

		ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_popup);
		progressBar.setVisibility(bShowProgressBar ? View.VISIBLE : View.GONE);

		// Button 0 is always shown, while buttons 1 and 2 appear only when they have a listener;
		// their text is ignored without one.
		Button btn0 = (Button) dialog.findViewById(R.id.btn_popup_0);
		btn0.setVisibility(View.VISIBLE);
		btn0.setText(sBtn0Text);
		btn0.setOnClickListener(onClick0);

		if (onClick1 != null)
		{
			Button btn1 = (Button) dialog.findViewById(R.id.btn_popup_1);
			btn1.setVisibility(View.VISIBLE);
			btn1.setText(sBtn1Text);
			btn1.setOnClickListener(onClick1);
		}

		if (onClick2 != null)
		{
			Button btn2 = (Button) dialog.findViewById(R.id.btn_popup_2);
			btn2.setVisibility(View.VISIBLE);
			btn2.setText(sBtn2Text);
			btn2.setOnClickListener(onClick2);
		}

		// A finishing activity gets no dialog on screen, but the dialog is still kept in the
		// field.
		if (!context.isFinishing())
		{
			dialog.show();
		}
	}

	public static void showStyledPopup(final Activity context,
			String sHeader,
			String sMessage,

			String sBtn0Text,
			OnClickListener onClick0,

			String sBtn1Text,
			OnClickListener onClick1)
	{
		showStyledPopup(context, sHeader, sMessage, sBtn0Text, onClick0, sBtn1Text, onClick1, null, null, false, false, null);
	}

	public static void showStyledPopup(final Activity context,
			String sHeader,
			String sMessage,

			String sBtn0Text,
			OnClickListener onClick0)
	{
		showStyledPopup(context, sHeader, sMessage, sBtn0Text, onClick0, null, null);
	}

	public static void showStyledPopup(final Activity context,
			int nTxtHeaderResId,
			int nTxtMessageResId,
			int nBtn0TextResId,
			OnClickListener onClick0,

			int nBtn1TextResId,
			OnClickListener onClick1,

			int nBtn2TextResId,
			OnClickListener onClick2)
	{
		// A header id of 0 means no header. Every other id, including the ids for buttons 1 and 2,
		// is passed to getString, so they must be valid string ids even when the listener is null.
		showStyledPopup(
				context,
				nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId),
						context.getString(nTxtMessageResId),
						context.getString(nBtn0TextResId),
						onClick0,

						context.getString(nBtn1TextResId),
						onClick1,

						context.getString(nBtn2TextResId),
						onClick2,
						false,
						false,
						null);
	}

	public static void showStyledPopup(final Activity context,
			int nTxtHeaderResId,
			int nTxtMessageResId,
			int nBtn0TextResId,
			OnClickListener onClick0,

			int nBtn1TextResId,
			OnClickListener onClick1)
	{
		showStyledPopup(
				context,
				nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId),
						context.getString(nTxtMessageResId),
						context.getString(nBtn0TextResId),
						onClick0,

						context.getString(nBtn1TextResId),
						onClick1);
	}

	public static void showStyledPopup(final Activity context,
			int nTxtHeaderResId,
			int nTxtMessageResId,
			int nBtn0TextResId,
			OnClickListener onClick0)
	{
		showStyledPopup(
				context,
				nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId),
						context.getString(nTxtMessageResId),
						context.getString(nBtn0TextResId),
						onClick0);
	}

	public static void showStyledPopup(final Activity context, String sMessage)
	{
		showStyledPopup(context,
				null,
				sMessage,

				context.getString(R.string.STR_OK),
				new OnClickListener()
				{ // clicking the button only dismisses popup
					@Override
					public void onClick(View v)
					{
						dismissPopup();
					}
				});
	}

	public static void showStyledPopup(final Activity context, int nTxtMessageResId)
	{
		showStyledPopup(context, context.getString(nTxtMessageResId));
	}

	//--------------------------------------------------------------------------------------
	// Protection from hacking the database
	//--------------------------------------------------------------------------------------
	private static int[] seed = getDeviceSeed();

	/**
	 * Returns the id stored in App; nothing is computed here.
	 */
	public static String generateDeviceID()
	{
		return App.sDeviceID;
	}

	/* Good old Caesar's sipher with some device-dependent twists */
	public static String encodeValue(String sValue)
	{
		// Output is the device id, then each character shifted by the seed entry for its position,
		// cycling through the seeds, then a fixed five-character suffix. For example, 'a' (97)
		// with seed 3 becomes 'd' (100).
		StringBuilder sb = new StringBuilder();
		// Device ID prefix
		sb.append(generateDeviceID());
		// The string itself encoded
		for (int i = 0, nNumChars = sValue.length(); i < nNumChars; i++)
		{
			int nSeed = seed[i % seed.length];
			final char c = sValue.charAt(i);
			char cEncoded = (char)((c + nSeed) % Character.MAX_VALUE);
			sb.append(cEncoded);
		}
		// Suffix (some random characters)
		sb.append("XT87a");
		return sb.toString();
	}

	/**
	 * Expects the layout written by encodeValue: the first 15 characters must equal the device id,
	 * so the check passes only when that id is exactly 15 characters long. The last 5 characters
	 * are dropped.
	 */
	public static String decodeValue(String sEncodedValue)
	{
		// Check device ID
		String sDeviceID = sEncodedValue.substring(0, 15);
		if (!sDeviceID.equals(generateDeviceID()))
		{
			throw new RuntimeException("Database has been hacked, the app will not run until you reinstall it or wipe user data");
		}

		String sData = sEncodedValue.substring(15, sEncodedValue.length() - 5);

		int nNumChars = sData.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nNumChars; i++)
		{
			int nSeed = seed[i % seed.length];
			char cEncodedChar = sData.charAt(i);
			// Adds Character.MAX_VALUE before subtracting, so the result stays non-negative: 'd'
			// with seed 3 gives (100 + 65535 - 3) % 65535 = 97, which is 'a'.
			char cOriginalChar = (char)((cEncodedChar + Character.MAX_VALUE - nSeed) % Character.MAX_VALUE);
			sb.append(cOriginalChar);
		}

		return sb.toString();
	}

	private static int[] getDeviceSeed()
	{
		return new int[]
				{
				(Build.MANUFACTURER.length() + 7) % 10,
				(Build.HOST.length() + 6) % 10,
				(Build.MODEL.length() + 3) % 10,
				(Build.USER.length() + 4) % 10,
				(Build.BRAND.length() + 2) % 10,
				(Build.DEVICE.length() + 3) % 10,
				(Build.TAGS.length() + 9) % 10,
				(Build.CPU_ABI.length() + 7) % 10,
				(Build.TYPE.length() + 1) % 10,
				(Build.BOARD.length() + 3) % 10,
				(Build.DISPLAY.length() + 9) % 10,
				(Build.ID.length() + 7) % 10,
				(Build.PRODUCT.length() + 5) % 10
				};
	}

	/**
	 * Round-trips sample strings, including the empty string, through encodeValue and decodeValue,
	 * logging each result and any mismatch.
	 */
	public static void testEncodingDecoding()
	{
		String[] testValues =
				{
				"",
				"0",
				"1",
				"abcdef",
				"potion_001",
				"4500",
				"sglfkhdfgjsdgfljhdfg345834*()^$*^%^*)"
				};

				for (String sTestValue : testValues)
				{
					Log.i("Utils", "Ecoding: " + sTestValue);
					String sEncodedValue = encodeValue(sTestValue);
					Log.i("Utils", sEncodedValue);
					Log.i("Utils", "decoding...");
					String sDecodedValue = decodeValue(sEncodedValue);
					Log.i("Utils", "Result: " + sDecodedValue);
					if (sTestValue.equals(sDecodedValue))
					{
						Log.i("Utils", "OK");
					}
					else
					{
						Log.e("Utils", "Error: encoded string and original one don't match!");
					}
				}
	}

	public static boolean isConnectedToInternet()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)App.getContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// False when there is no active network at all, as well as when it isn't connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Copies the URL's body into the caller's stream in 1 KB chunks and returns the number of
	 * bytes written. It closes both streams, so the caller must not reuse fileInWhichToSave.
	 */
	public static long downloadFile(String sFileURL, FileOutputStream fileInWhichToSave, ProgressCallback progressCallback) throws Exception
	{
		long nDownloadedSize = 0;
		URL url;
		InputStream inputStream = null;
		try
		{
			url = new URL(sFileURL);
			URLConnection connection = url.openConnection();
			// A download is a GET; with doOutput set, HTTP connections send a POST instead.
			connection.setDoOutput(false);
			connection.connect();
			inputStream = connection.getInputStream();
			// getContentLength is -1 when the server gives no length, and in that case progress is
			// never reported.
			long nTotalSize = connection.getContentLength();

			byte[] buffer = new byte[1024];
			int bufferLength;

			while ((bufferLength = inputStream.read(buffer)) > 0)
			{
				// On interruption the flag is set again for the caller and the loop stops, so the
				// count returned covers only what was written so far.
				if (Thread.interrupted())
				{
					Thread.currentThread().interrupt();
					break;
				}
				fileInWhichToSave.write(buffer, 0, bufferLength);
				nDownloadedSize += bufferLength;
				if (progressCallback != null && nTotalSize > 0)
				{
					progressCallback.onProgress(nDownloadedSize, nTotalSize);
				}
			}
		}
		catch (Throwable e)
		{
			Log.e("Utils.loadWebpageContents", "Error while downloading file: " + sFileURL);
			throw new RuntimeException("Error while downloading file: " + sFileURL + ": " + e.getMessage());
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
				}
			}
			if (fileInWhichToSave != null)
			{
				try
				{
					fileInWhichToSave.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return nDownloadedSize;
	}

	public static void setProgressInPopup(int nCurrent, int nMax)
	{
		// Does nothing when no popup is open.
		if (dialog != null)
		{
			ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_popup);
			if (progressBar != null)
			{
				progressBar.setMax(nMax);
				progressBar.setProgress(nCurrent);
			}
		}
	}

	public interface ProgressCallback
	{
		void onProgress(long nDownloaded, long nTotal);
	}

	public static void applyFontsToActivity(Activity activity)
	{
		View rootView = activity.findViewById(android.R.id.content);
		applyFonts(rootView);
	}

	public static void applyFontsToDialog(Dialog dialog)
	{
		View rootView = dialog.findViewById(android.R.id.content);
		applyFonts(rootView);
	}

	public static void applyFontsToViewHierarchy(View view)
	{
		applyFonts(view);
	}

	/**
	 * Walks the view tree depth-first. Buttons also get fonts, since Button extends TextView, and
	 * views of any other kind are left alone.
	 */
	private static void applyFonts(View root)
	{
		try
		{
			if (root instanceof ViewGroup)
			{
				ViewGroup viewGroup = (ViewGroup)root;
				for (int i = 0; i < viewGroup.getChildCount(); i++)
				{
					applyFonts(viewGroup.getChildAt(i));
				}
			}
			else if (root instanceof TextView)
			{
				String sTag = getViewTag(root);
				// Views tagged "header" get the header font; all other text views get the common
				// one.
				if (sTag != null && sTag.equals("header"))
				{
					((TextView)root).setTypeface(AbstractGameApp.fontHeader);
				}
				else
				{
					((TextView)root).setTypeface(AbstractGameApp.fontCommon);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("GUIUtils", String.format("Error occured when trying to apply font for %s view", root));
			e.printStackTrace();
		}
	}
	
	private static String getViewTag(View view)
	{
		Object objTag = view.getTag();
		return objTag == null ? null : objTag.toString();
	}	
}
