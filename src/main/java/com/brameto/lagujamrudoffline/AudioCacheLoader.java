package com.brameto.lagujamrudoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.brameto.lagujamrudoffline.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        IOException error = null;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            error = e;
        }
        answer(this, "AudioCacheLoader", result, error, intent);
    }

    /**
     * Broadcasts the answer of one of the cache's services with the request's extras: the result,
     * or CANCELLED when its I/O was interrupted, or ERROR.
     */
    static void answer(Context context, String service, String result, IOException error, Intent request) {
        if (error instanceof InterruptedIOException) {
            result = "CANCELLED";
        } else if (error != null) {
            error.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.brameto.lagujamrudoffline." + service + ".broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
