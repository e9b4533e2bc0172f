/*
 * Plays one audio source at a time. Each PLAY intent releases the current MediaPlayer, then
 * prepares a new one asynchronously and starts it once it is prepared. STOP releases the player
 * and stops the service, and any preparation or playback error also releases it. A static playlist
 * reference, set by the two callbacks, outlives service instances.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's player: a PLAY intent plays its source (a cached file or a URL) with MediaPlayer, a
 * STOP intent stops it. PlaylistManager hands it the playlist it plays from.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
    static final String ACTION_PLAY = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioService.action.STOP";
    static final String EXTRA_SOURCE = "com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban.AudioService.extra.SOURCE";

    /** The playlist the tracks come from, kept across service instances */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing. START_NOT_STICKY means the system won't
        // recreate the service with a null intent after killing it.
        String action = intent == null ? null : intent.getAction();
        if(ACTION_PLAY.equals(action))
            play(intent.getStringExtra(EXTRA_SOURCE));
        else if(ACTION_STOP.equals(action))
        {
            release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(String source)
    {
        // The old player is released even when the new source is null or empty, so such a PLAY
        // stops playback but leaves the service running.
        release();
        if(source == null || source.isEmpty())
            return;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(source);
            // prepareAsync returns at once and onPrepared starts playback later, so a network
            // source doesn't block the main thread while it prepares.
            player.prepareAsync();
        } catch(IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true tells MediaPlayer the error is handled, so it doesn't go on to call a
        // completion listener.
        release();
        return true;
    }

    private void release()
    {
        if(player != null)
        {
            player.release();
            // Nulling the field turns a second release into a no-op, since play, onError, STOP and
            // onDestroy can each call it.
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        release();
        super.onDestroy();
    }
}
