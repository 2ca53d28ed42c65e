/*
 * Plays one track at a time with a MediaPlayer and keeps, in a static field, the playlist last
 * handed over by the playlist managers. A start whose EXTRA_TRACK holds an AssetFileDescriptor
 * releases the current player, plays that descriptor's byte range and closes it. A start without
 * one changes nothing.
 */
package com.brameto.lagujamrudoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service. The playlist managers hand it the playlist that it plays from; a
 * start with EXTRA_TRACK plays that track, replacing the one before.
 */
public class AudioService extends Service {
    static final String EXTRA_TRACK = "com.brameto.lagujamrudoffline.AudioService.extra.TRACK";

    /**
     * Static, so it outlives each service instance. It stays null until a manager calls one of the
     * two setters.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AssetFileDescriptor track = intent == null ? null : intent.getParcelableExtra(EXTRA_TRACK);
        if (track != null) {
            play(track);
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(AssetFileDescriptor track) {
        release();
        // prepare is synchronous, so it blocks this thread until the track is ready. On any
        // failure the player is released, leaving player null.
        player = new MediaPlayer();
        try {
            player.setDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
        } finally {
            // The descriptor is closed whether or not playback started.
            try {
                track.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
