package com.cymeza.monkeyufo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.logic.Constants;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class MusicDownloadService extends Service {
	private Handler handler = new Handler();
	private static DownloadMusicTask taskDownloadMusic;
	public static final boolean SHOW_PROGRESS_TOASTS = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int nFlags, int startId) {
		super.onStartCommand(intent, nFlags, startId);
		// Only one download task exists at a time, because the static reference is cleared only in
		// onPostExecute or onCancelled. A start that arrives while a task is running only calls
		// stopSelf.
		if (taskDownloadMusic == null) {
			taskDownloadMusic = new DownloadMusicTask();
			taskDownloadMusic.execute(this);
		} else {
			stopSelf();
		}
	    return Service.START_STICKY;
	}

	private class DownloadMusicTask extends AsyncTask<Context, Integer, Exception> implements Utils.ProgressCallback {
		private ArrayList<String> lsTracks = new ArrayList<String>();
		private int nCurTrack = 0;
		private int nProgressInLastUpdate = 0;
		
		// executed on background thread
		@Override
		protected Exception doInBackground(Context... contexts) {
			try {
				// A track listed in several themes is queued once, so each file is fetched at most
				// once per run.
				for (String[] theme : Constants.MusicStyle.TRACKS) {
					for (String sTrack : theme) {
						if (!lsTracks.contains(sTrack)) {
							lsTracks.add(sTrack);
						}
					}
				}
				SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
	
				// notify user to wait a moment (early notification - before download starts)
				handler.post(new Runnable() {
					@Override public void run() {
						Toast.makeText(MusicDownloadService.this, getString(R.string.STR_DOWNLOAD_MUSIC_PROGRESS), Toast.LENGTH_SHORT).show();
					}
				});
				
				// nCurTrack is a field so that onProgress can place the current file within the
				// overall bar.
				for (nCurTrack = 0; nCurTrack < lsTracks.size(); nCurTrack++) {
					String sTrack = lsTracks.get(nCurTrack);
					// The per-track flag is written only after downloadFile returns, so a track
					// whose download throws is tried again on the next start.
					boolean bHasAlreadyDownloaded = prefs.getBoolean("HAS_DOWNLOADED_MUSIC_" + sTrack, false);
					if (!bHasAlreadyDownloaded) {
						//download
						String sSavePath = Environment.getExternalStorageDirectory() + "/MonkeyUFO/" + "music/" + sTrack;
						FileOutputStream fos = new FileOutputStream(sSavePath);
						Utils.downloadFile("http://www.games-host.example/games/monkeyufo/music/" + sTrack,
								fos, DownloadMusicTask.this);
						// save has downloaded to prefs
						editor.putBoolean("HAS_DOWNLOADED_MUSIC_" + sTrack, true);
						editor.commit();
						
						//overall progress, counted now: the toast runs later, on the UI thread
						final int nDone = nCurTrack + 1;
						handler.post(new Runnable() {
							@Override public void run() {
								Toast.makeText(MusicDownloadService.this,
										getString(R.string.STR_DOWNLOAD_MUSIC_PROGRESS) +
										nDone + "/" + lsTracks.size(),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			} catch (Exception e) {
				// The exception is returned, not thrown, so that it reaches onPostExecute on the
				// UI thread. The tracks left in the list are not attempted.
				return e;
			}
			return null;
		}
		
		@Override
		public void onProgress(long nCurrent, long nMax) { //executed on background thread
			//extrapolate size of current file to approximate total size
			//not good for sounds of diverse length
			float fBarShare = 1f/lsTracks.size();
			// Each file gets an equal share of the bar. With 4 tracks, the third track (nCurTrack 2)
			// at half done gives 0.25*2 + 0.5*0.25 = 0.625, so 62 is published.
			float fBarLeft = fBarShare * nCurTrack;
			float fFileProgress = (float)nCurrent / nMax;
			float fBarProgress = fBarLeft + (fFileProgress * fBarShare);
			publishProgress(new Integer[] {(int)(100 * fBarProgress), 100});
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			//executed on UI thread
			super.onProgressUpdate(values);
			int nProgress = values[0];
			// The stored value changes only once progress has risen by at least 10 points since
			// the last stored value.
			if (nProgress - nProgressInLastUpdate >= 10) {
				nProgressInLastUpdate = nProgress; 
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			taskDownloadMusic = null;
			
			stopSelf();
		}
		
		//executed on UI thread
		@Override
		protected void onPostExecute(Exception ex) {
			super.onPostExecute(ex);
			// Clearing the static reference lets the next onStartCommand create a fresh task.
			taskDownloadMusic = null;
			
			if (ex != null) {
				// A track is missing, so the theme stays not downloaded and the user is told.
				Toast.makeText(MusicDownloadService.this, getString(R.string.STR_DOWNLOAD_MUSIC_FAILED), Toast.LENGTH_LONG).show();
			} else {
				SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// save this theme as downloaded
				editor.putBoolean("HAS_DOWNLOADED_MUSIC_2", true);
				editor.commit();
			}
			
			stopSelf();
		}
	}
}
