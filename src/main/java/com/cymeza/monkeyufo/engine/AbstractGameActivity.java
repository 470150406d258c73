package com.cymeza.monkeyufo.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The Handler below is an anonymous inner class, so it keeps a reference to this activity; this
 * line only silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public abstract class AbstractGameActivity extends NFActivity implements SensorEventListener, View.OnTouchListener {
	/** Filename for the autosave feature. */
	public static final String AUTOSAVE_FILE = "autosave.xml";
	/**
	 * When true, onPause writes an unfinished game to AUTOSAVE_FILE in the background and sets
	 * bMustLoadAutosaveWhenResumed, so the next onResume reloads it.
	 */
	protected boolean bMustAutosaveWhenPaused = true;

	/**
	 * Period of the updater thread in milliseconds. It is read in onResume with a default of 50
	 * ms, which is 20 updates a second.
	 */
	private long nDesiredMsecBtwUpdates;
	
	/** The amount of milliseconds since the last update, must not be higher than this value. */
	public static final long MAX_UPDATE_DELAY_MSEC = 500;
	
	protected boolean bMustLoadAutosaveWhenResumed = false;
	/** Here we store the reference to the game in progress, or null if a game is not in progress. */
	protected GameInterface game;
	protected GameView gameView;
	Thread gameUpdater;
	private static final int MSG_UPDATE = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mDisplay = mWindowManager.getDefaultDisplay();
		
		System.gc ();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public final void onResume() {
		System.gc ();

		super.onResume();

		// The layout and gameView are rebuilt on every resume, so the touch listener must be
		// attached again each time.
		setContentView(getContentViewID());
		gameView = (GameView) findViewById(getGameViewID());
		gameView.setOnTouchListener(this);
		
		final SharedPreferences prefs = getSharedPreferences(AbstractGameApp.GAME_PREFS, Context.MODE_PRIVATE);
		nDesiredMsecBtwUpdates = prefs.getLong("nDesiredMsecBtwUpdates", 50);
		
		// With an autosave pending, the game is resumed only from onPostExecute after a successful
		// load. If the load fails, a toast is shown and the updater, sensor and wake lock are not
		// started.
		if (this.bMustLoadAutosaveWhenResumed) {
			taskLoadState = new LoadAutosaveTask();
			taskLoadState.execute(this);
		}
		else {
			doResumeGame();
		}
	}
	
	private LoadAutosaveTask taskLoadState = null;

	/** An AsyncTask to load the game's state without freezing the UI. */
	private class LoadAutosaveTask extends AsyncTask<Context, Integer, Exception> {
		@Override
		protected Exception doInBackground(Context... params) {
			try {
				// A missing file makes openFileInput throw FileNotFoundException, which is
				// returned as the error.
				FileInputStream in = openFileInput(AUTOSAVE_FILE);
				if (in != null) {
					// loadState runs on the background thread, so implementations cannot touch
					// views.
					try {
						loadState(in);
					} finally {
						in.close();
					}
				}
			} catch (Exception e) {
				return e;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			taskLoadState = null;
		}

		@Override
		protected void onPostExecute(Exception e) {
			super.onPostExecute(e);
			if (e == null) {
				doResumeGame();
			} 
			else {
				e.printStackTrace();
				if (!isFinishing()) {
					Toast.makeText(AbstractGameActivity.this, 
							e.getMessage(), 
							Toast.LENGTH_LONG).show();
				}
			}
			taskLoadState = null;
		}
	}

	private void doResumeGame() {
		// Call the specialized classes
		onGameResume();
		
        // A Thread can be started only once, so a terminated updater is replaced. Starting one
        // that is still running throws; that exception is logged and ignored below.
        if (gameUpdater == null || gameUpdater.getState() == Thread.State.TERMINATED) {
			gameUpdater = new Thread(new GameUpdater(), getClass().getName() + " GUI updater");
		}
		try {
			gameUpdater.start();
		}
		catch (Exception e) {
			Log.w("AbstractGameActivity", e.getMessage());
		}
		
		// The wake lock and accelerometer are used only when the preference enables them. onPause
		// releases and nulls each of them, so every resume acquires them again.
		if (AbstractGameApp.bUseAccelerometer) {
			if (mWakeLock == null) {
		        /* This code together with the one in onPause() 
		         * keeps the screen on while the game is running. */
		        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		        mWakeLock.acquire();
			}
	
			if (mSensorManager == null) {
				mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			}
			
			if (mAccelerometer == null) {
				mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	/** 
	 * Called to load anything the game requires after the general loading in onResume().
	 */
	protected abstract void onGameResume();

	protected abstract int getContentViewID();

	protected abstract int getGameViewID();

	@Override
	public void onPause() {
		super.onPause();
		
		// This ends the GameUpdater loop. Waiting for it to end and dropping the MSG_UPDATE messages
		// it queued keeps the game from being updated while it is saved below.
		gameUpdater.interrupt();
		try {
			gameUpdater.join();
		} catch (InterruptedException e) {
		}
		hUpdaterHandler.removeMessages(MSG_UPDATE);
		
		// An autosave still loading must not resume the game once it is paused: the next onResume
		// loads it again.
		if (taskLoadState != null) {
			taskLoadState.cancel(false);
		}
		
		if (game != null) {
			// If the game has already ended just delete the autosave file
			if (game.hasEnded()) {
				// A finished game leaves nothing to resume, so nothing is loaded on resume.
				deleteFile(AUTOSAVE_FILE);
				bMustLoadAutosaveWhenResumed = false;
			}
			else {
				// Save the game state
				if (bMustAutosaveWhenPaused) {
					// The flag is set before the save starts. The save reads game on a background
					// thread while the activity is paused.
					bMustLoadAutosaveWhenResumed = true;
					taskSaveState = new SaveAutosaveTask();
					taskSaveState.execute(this);
				}
				else {
					bMustLoadAutosaveWhenResumed = false;
				}
			}
		}
		
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);	
			mSensorManager = null;
		}
		
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		
		// Nulled so that the next resume asks the sensor manager for it again.
		mAccelerometer = null; 
	}
	
	private SaveAutosaveTask taskSaveState = null;
	
	/** An AsyncTask to save the game's state without freezing the UI. */
	private class SaveAutosaveTask extends AsyncTask<Context, Integer, Exception> {
		@Override
		protected Exception doInBackground(Context... params) {
			try {
				FileOutputStream fos = openFileOutput(AUTOSAVE_FILE, MODE_PRIVATE);
				try {
					game.saveState(fos);
				} finally {
					fos.close();
				}
			} catch (Exception e) {
				return e;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Exception e) {
			super.onPostExecute(e);
			if (e != null) {
				e.printStackTrace();
				if (!isFinishing()) {
					Toast.makeText(AbstractGameActivity.this, 
							e.getMessage(), 
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (game != null) {
			game.onGameEnded();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Override this to load anything required by a saved game to resume where it was left off.
	 * @param in Input stream to read the game state from.
	 * @throws Exception
	 */
	protected abstract void loadState(InputStream in) throws Exception;
	
	/**
	 * Forwards the new screen size to the game, if one is in progress.
	 */
	public void onScreenResized(int nNewWidth, int nNewHeight) {
		if (game != null) game.onScreenResized(nNewWidth, nNewHeight);
	}
	
	/** This is used to update the animated screen. */
	private Handler hUpdaterHandler = new Handler() {
		// The first delta counts from when the Handler was created, so it can be long; the cap
		// below limits it.
		private long nLastUpdateTimestamp = System.currentTimeMillis();
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				// requestStop only sets a flag. The activity finishes on the next tick, on the UI
				// thread.
				if (bShouldStop) {
					AbstractGameActivity.this.finish();
				}
				else {
					long nCurTime = System.currentTimeMillis();
					long nMsecSinceLastUpdate = nCurTime - nLastUpdateTimestamp;
					nLastUpdateTimestamp = nCurTime;

					// Example: after a 2000 ms stall the game is told only 500 ms passed, so a
					// single update never jumps further than that.
					nMsecSinceLastUpdate = Math.min(MAX_UPDATE_DELAY_MSEC, nMsecSinceLastUpdate);
					
					// The update holds gameView's lock, so it cannot overlap with other code that
					// locks the same view.
					synchronized (gameView) {
						update(nMsecSinceLastUpdate);
					}
				}
			}
		}
	};
	
	/** @param nMsecSinceLastUpdate Time passed since this function was last called. */
	protected void update(long nMsecSinceLastUpdate) {
		try {
			if (game != null) {
				game.update(nMsecSinceLastUpdate);
			}
		}
		catch (Throwable e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		/* The events are processed only by the game in this app,
		 * then we send them to it. */
		if (game != null) {
			game.onTouchEvent(event);
		}
		
		// Every touch is consumed, even when no game is in progress.
		return true;
	}
	
	private boolean bShouldStop;
	
	/** Call this from the update function of the game if it should quit (because, for example, "back" was pressed). */
	public void requestStop() {
		bShouldStop = true;
	}
	
	/**
	 * This thread only posts MSG_UPDATE messages. The update itself runs on the thread the Handler
	 * was created on.
	 */
	public class GameUpdater implements Runnable {
		private long nNextScheduledUpdateAt = System.currentTimeMillis();
		
		@Override
		public void run() {
			for ( ; !Thread.interrupted(); ) {
				Message	update_message = new Message();
			    update_message.what = MSG_UPDATE;
			    hUpdaterHandler.sendMessage(update_message);
			
			    try {
			    	// Scheduling by absolute time keeps delays from adding up. Example: with a 50
			    	// ms period, if 3 ms passed since the last tick, it sleeps 47 ms.
			    	nNextScheduledUpdateAt += nDesiredMsecBtwUpdates;
			    	long nCurTime = System.currentTimeMillis();
			    	/* If we are already behind schedule, avoid sleeping,
			    	 * so the updates are executed as soon as possible. */
			    	nNextScheduledUpdateAt = Math.max(nNextScheduledUpdateAt, nCurTime);
			    	Thread.sleep(nNextScheduledUpdateAt - nCurTime);  /* go to sleep */
			    } catch (InterruptedException e) {
			    	// The interrupt flag is set again because catching InterruptedException clears
			    	// it.
			    	Thread.currentThread().interrupt();
			        break;
			    }
			}
		}
	}
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private PowerManager mPowerManager;
	private WindowManager mWindowManager;
	private Display mDisplay;
	private PowerManager.WakeLock mWakeLock;

	@Override
	@SuppressLint("NewApi")
	public void onSensorChanged(SensorEvent event) {
		assert (true == AbstractGameApp.bUseAccelerometer);
		/* Display.getRotation() is only available from API level 8. */
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			float fAngleX = 0, fAngleY = 0;
			/* 
			 * The accelerometer axes are converted according to the current screen rotation,
			 * so that the x value is positive when the device is tilted to the right side of the screen,
			 * and the y value is positive when the device is tilted backwards.
			 */
			switch (mDisplay.getRotation()) {
			case Surface.ROTATION_0:
				/* Surface is vertical. */
				fAngleX = event.values[0];
				fAngleY = event.values[1];
				break;
			case Surface.ROTATION_90:
				/* The left side of the screen is at the bottom. */
				fAngleX = -event.values[1];
				fAngleY = event.values[0];
				break;
			case Surface.ROTATION_180:
				/* The surface is flipped upside-down. */
				fAngleX = -event.values[0];
				fAngleY = -event.values[1];
				break;
			case Surface.ROTATION_270:
				/* The right side of the screen is at the bottom. */
				fAngleX = event.values[1];
				fAngleY = -event.values[0];
				break;
			}
			
			if (game != null) {
				game.onDeviceTilted(fAngleX, fAngleY);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
}
