/*
 * Static audio helper for sound effects and background music, with all state held in static
 * fields. initialize must run first: it builds a SoundPool of at most four simultaneous streams
 * and loads every sound the app lists, so a sound's index is its position in getSoundResIds.
 * playSound and loopSound play by that index at a volume scaled from the music stream, and
 * loopSound keeps stream IDs so loops can be stopped. Background music picks random file names
 * from a playlist in the external MonkeyUFO/music folder and chains a new random track each time
 * one completes, until stopBgMusic stops it.
 */
package com.cymeza.monkeyufo.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class GameAudio
{
    private static SoundPool soundPool;
    /**
     * Sound index to the SoundPool sample ID returned by load.
     */
    private static int[] soundPoolMap;
    /**
     * Stream ID of the running loop for each sound, where 0 means no loop is active; loopSound and
     * the stop methods rely on that sentinel.
     */
    private static int[] soundsStreams;
    private static AudioManager audioManager;

    static AbstractGameApp application;

    public static boolean bIsSoundOn = false, bIsMusicOn = false;    // global game settings

    private static MediaPlayer mediaPlayer = null;
    private static String[] asCurPlaylist;
    /**
     * Set by stopBgMusic so a completion callback cannot chain another track; cleared when a new
     * playlist starts.
     */
    private static boolean bWasPlaylistInterrupted = false;
    private static Context mediaPlayerContext = null;

    public static void initialize(Context context)
    {
        // The context must be the AbstractGameApp, or this cast throws ClassCastException.
        application = (AbstractGameApp) context;

        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        final int[] anSoundResIDs = application.getSoundResIds();
        final int nNumSounds = anSoundResIDs.length;
        soundPoolMap = new int[nNumSounds];
        for (int nSound = 0; nSound < nNumSounds; ++nSound)
            soundPoolMap[nSound] = soundPool.load(context, anSoundResIDs[nSound], 1);

        soundsStreams = new int[nNumSounds];

        // Creates the music folder early when storage is mounted; the result is ignored here.
        checkSDFolders();
    }

    /**
     * Returns true when the music folder exists or mkdirs creates it (parents included), and false
     * when external storage is not mounted or creation fails; startNextRandomTrack uses it as its
     * gate.
     */
    public static boolean checkSDFolders() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File dirSDCard = Environment.getExternalStorageDirectory();
            String sMusicDir = dirSDCard.getAbsolutePath() + "/MonkeyUFO/music/";
            File dirMusic = new File(sMusicDir);
            if (dirMusic.exists() && dirMusic.isDirectory())
                return true;
            return dirMusic.mkdirs();
        }
        return false;
    }

    public static void playSound(final int nID)
    {
        if (bIsSoundOn) {
            float fCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float fMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: current 5 of max 15 gives 0.33 on both channels, so effects follow the
            // music stream volume.
            float fVolume = fCurVolume / fMaxVolume;
            soundPool.play(soundPoolMap[nID], fVolume, fVolume, 1, 0, 1.0f);
        }
    }

    public static void loopSound(final int nID)
    {
        // The 0 check keeps a second loop of the same sound from starting; otherwise the first
        // stream ID would be overwritten and that loop could no longer be stopped.
        if (bIsSoundOn && 0 == soundsStreams[nID])
        {
            float fCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float fMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float fVolume = fCurVolume / fMaxVolume;
            // Loop count -1 repeats forever; SoundPool returns 0 on failure, which leaves the slot
            // free.
            soundsStreams[nID] = soundPool.play(soundPoolMap[nID], fVolume, fVolume, 1, -1, 1.0f);
        }
    }

    public static void stopLoopingSound(final int nID)
    {
        if (0 != soundsStreams[nID])
            soundPool.stop(soundsStreams[nID]);
        // The slot is reset even when nothing was playing, so it can be reused.
        soundsStreams[nID] = 0;
    }

    public static void stopAllLoopingSounds()
    {
        for (int nSound = soundsStreams.length - 1; nSound >= 0; --nSound)
        {
            if (0 != soundsStreams[nSound])
                soundPool.stop(soundsStreams[nSound]);
            soundsStreams[nSound] = 0;
        }
    }

    public static void startLoopingBgMusic(final Context context, final String[] asTracks)
    {
        // Does nothing when music is off, the playlist is empty, or a player already exists, so
        // calling again while music plays keeps the current track.
        if (!bIsMusicOn || mediaPlayer != null || asTracks == null || asTracks.length == 0)
            return;

        // select a random track

        asCurPlaylist = asTracks;
        bWasPlaylistInterrupted = false;
        // Kept for MediaPlayer.create on later track changes made from completion callbacks.
        mediaPlayerContext = context;
        startNextRandomTrack();
    }

    private static void startNextRandomTrack()
    {
        // Math.random is in [0,1): with 3 tracks, 0.7 gives 2.1 and then index 2; the same track
        // can repeat.
        int nTrackIndex = (int) (Math.random() * asCurPlaylist.length);
        String sTrack = asCurPlaylist[nTrackIndex];

        if (mediaPlayer != null) {
            // The listener is detached before stop and release so the old player cannot call back
            // in.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;

        if (checkSDFolders()) {
            Uri uriMusicTrack = Uri.parse(Environment.getExternalStorageDirectory() + "/MonkeyUFO/music/" + sTrack);
            // create returns null when the file cannot be opened, for example a missing track; the
            // chain then ends with mediaPlayer null, so a later startLoopingBgMusic can try again.
            mediaPlayer = MediaPlayer.create(mediaPlayerContext, uriMusicTrack);

            if(mediaPlayer != null) {
                // Looping is off so onCompletion fires at the end of each track and picks the next
                // one.
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        assert mp == mediaPlayer;
                        if( !bWasPlaylistInterrupted )
                            startNextRandomTrack();
                    }
                });
                mediaPlayer.start();
            }
        }

    }




    public static void stopBgMusic()
    {
        // The flag is set before stopping so no completion callback restarts playback.
        bWasPlaylistInterrupted = true;
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        mediaPlayerContext = null;
    }
}
