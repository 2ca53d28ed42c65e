package com.brameto.lagujamrudoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY (a URL) as downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME: the map registered under that name, else the one on disk, and saves it.
 * Answers SAVED, CANCELLED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.brameto.lagujamrudoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.brameto.lagujamrudoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brameto.lagujamrudoffline.extra.KEY");
        String path = intent.getStringExtra("com.brameto.lagujamrudoffline.extra.PATH");
        IOException error = null;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.load(this, filename);
            }
            map.setFilename(key, new File(path).getName());
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            error = e;
        }
        AudioCacheLoader.answer(this, "AudioCacheUpdater", "SAVED", error, intent);
    }
}
