/*
 * Tests of the start screen's music flow. Sound is declined at the first prompt, then the music
 * button enables music and the next popup offers the download. Robolectric only records a started
 * service, so each test builds and runs MusicDownloadService by hand. The tests then poll the main
 * looper for the service's outcome: the downloaded flag "HAS_DOWNLOADED_MUSIC_2" with the track
 * files, or the failure toast. A lost connection ends at a popup with no service started.
 */
package com.cymeza.monkeyufo;

import static com.cymeza.monkeyufo.Screens.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.logic.Constants;
import com.example.gameshost.MusicHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 3 (music toggle and download) from the start screen, against the music host's stand-in
 * (MusicHost in stubs/), which surefire sets as the JVM's HTTP proxy (http.proxyHost/Port).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicDownloadTest {

	@Test
	public void downloadsEveryTrackThenPlaysFromTheMusicFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dirServed = new File("stubs/music");
		// The host listens on the JVM's proxy port and serves stubs/music, so the service's HTTP
		// requests reach it.
		HttpServer host = MusicHost.start(Integer.parseInt(System.getProperty("http.proxyPort")), dirServed);
		try {
			Application app = RuntimeEnvironment.getApplication();
			Activity activity = startAndTurnMusicOn();
			// Yes to the download question.
			answer(activity, R.string.STR_DOWNLOAD_MUSIC_Q, R.id.btn_popup_0);

			// the host's part: run the service the start screen asked for
			Intent intent = shadowOf(app).getNextStartedService();
			assertEquals(MusicDownloadService.class.getName(), intent.getComponent().getClassName());
			// The service gets one start command with flags 0 and start id 1.
			Robolectric.buildService(MusicDownloadService.class, intent).create().startCommand(0, 1);
			SharedPreferences prefs = app.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
			// The download runs off the main thread; the loop keeps idling the main looper until
			// the flag is saved or 20 s pass.
			long nDeadline = System.currentTimeMillis() + 20000;
			while (!prefs.getBoolean("HAS_DOWNLOADED_MUSIC_2", false) && System.currentTimeMillis() < nDeadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue(prefs.getBoolean("HAS_DOWNLOADED_MUSIC_2", false));

			String sDir = Environment.getExternalStorageDirectory() + "/MonkeyUFO/music/";
			// Every track of every theme must match the served file byte for byte.
			for (String[] asTheme : Constants.MusicStyle.TRACKS)
				for (String sTrack : asTheme) {
					assertArrayEquals(sTrack, Files.readAllBytes(new File(dirServed, sTrack).toPath()),
							Files.readAllBytes(new File(sDir + sTrack).toPath()));
					// the shadow player plays what it is told of
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sDir + sTrack), new ShadowMediaPlayer.MediaInfo(100, 0));
				}

			final List<MediaPlayer> lsPlayers = new ArrayList<MediaPlayer>();
			// Records each MediaPlayer created from here on, so only players made by re-enabling
			// music are counted.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> lsPlayers.add(player));
			activity.findViewById(R.id.btn_music_toggle).performClick();	// off
			// Turning music back on asks again; with the music downloaded, no download question
			// follows.
			activity.findViewById(R.id.btn_music_toggle).performClick();
			answer(activity, R.string.STR_ENABLE_MUSIC_Q, R.id.btn_popup_0);
			// Exactly one player starts, on the first track of theme 5, read from the music
			// folder.
			assertEquals(1, lsPlayers.size());
			assertEquals(DataSource.toDataSource(sDir + Constants.MusicStyle.TRACKS[5][0]), shadowOf(lsPlayers.get(0)).getDataSource());
			assertTrue(lsPlayers.get(0).isPlaying());
		} finally {
			// The static background music and the server are stopped even on failure.
			GameAudio.stopBgMusic();
			host.stop(0);
		}
	}

	@Test
	public void aFailedDownloadIsToldAndLeavesTheMusicNotDownloaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		answer(startAndTurnMusicOn(), R.string.STR_DOWNLOAD_MUSIC_Q, R.id.btn_popup_0);
		// no music host runs: the first track fails
		Robolectric.buildService(MusicDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		String sFailed = app.getString(R.string.STR_DOWNLOAD_MUSIC_FAILED);
		// The failure toast comes from the service's thread, so the loop waits up to 20 s for it.
		for (long nDeadline = System.currentTimeMillis() + 20000; !sFailed.equals(ShadowToast.getTextOfLatestToast())
				&& System.currentTimeMillis() < nDeadline; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sFailed, ShadowToast.getTextOfLatestToast());
		// A failed run must leave the downloaded flag unset.
		assertFalse(app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getBoolean("HAS_DOWNLOADED_MUSIC_2", false));
	}

	@Test
	public void withoutConnectionShowsNoInternetPopup() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi network is reported as the active network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		Activity activity = startAndTurnMusicOn();
		answer(activity, R.string.STR_DOWNLOAD_MUSIC_Q, R.id.btn_popup_0);
		// After Yes, the no-internet popup appears instead of a service start.
		answer(activity, R.string.STR_DOWNLOAD_MUSIC_NO_INTERNET, R.id.btn_popup_0);
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Starts the start screen, says No to the first prompt, then turns music on by its button. */
	private static Activity startAndTurnMusicOn() {
		Activity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		// Idling lets the first prompt show.
		shadowOf(Looper.getMainLooper()).idle();
		// Button 1 answers No to sound and music together.
		answer(activity, R.string.STR_ENABLE_SOUND_AND_MUSIC_Q, R.id.btn_popup_1);
		activity.findViewById(R.id.btn_music_toggle).performClick();
		// Yes to enabling music; the download question that follows is left for the caller.
		answer(activity, R.string.STR_ENABLE_MUSIC_Q, R.id.btn_popup_0);
		return activity;
	}
}
