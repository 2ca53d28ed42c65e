/*
 * Opens track files for playback on one shared background thread and answers on the main thread.
 * load numbers each request from a shared counter; answer compares that number with the counter,
 * so only the latest request gets its TrackData, and any older result is closed and reported as
 * cancelled.
 */
package com.brameto.lagujamrudoffline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens a track's file off the main thread, from where its type says it is, and answers on the
 * main thread. A newer request cancels one that has not answered yet.
 */
public class TrackDataLoader {
    public interface TrackDataListener {
        void onTrackData(TrackData trackData);

        void onError(String message, int errorCode);
    }

    static final int ERROR_NOT_FOUND = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_UNREADABLE = -3;

    /**
     * One thread for all loads, so opens run one at a time in call order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private static final AtomicInteger requests = new AtomicInteger();

    /**
     * Throws FileNotFoundException when the file is not where the track's type says.
     */
    static AssetFileDescriptor open(Context context, AudioItem item) throws IOException {
        // Only asset tracks can be opened; any other type is reported as not found.
        if (!AudioItem.TYPE_ASSET.equals(item.type)) {
            throw new FileNotFoundException("Unknown track type " + item.type + ": " + item.file);
        }
        return context.getAssets().openFd(item.file);
    }

    static void load(Context context, final AudioItem item, final TrackDataListener listener) {
        // Application context, so the queued work keeps no activity alive.
        final Context appContext = context.getApplicationContext();
        final int request = requests.incrementAndGet();
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Object result;
            try {
                result = new TrackData(open(appContext, item));
            } catch (IOException e) {
                result = e;
            }
            final Object answer = result;
            main.post(() -> answer(request, answer, listener));
        });
    }

    private static void answer(int request, Object result, TrackDataListener listener) {
        // Example: load A takes 1 and load B takes 2; when A's result arrives the counter is 2, so
        // A's descriptor is closed and its listener gets ERROR_CANCELLED, even though it opened
        // fine.
        if (request != requests.get()) {
            if (result instanceof TrackData) {
                try {
                    ((TrackData) result).descriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            listener.onError("Cancelled by a newer request", ERROR_CANCELLED);
        } else if (result instanceof TrackData) {
            listener.onTrackData((TrackData) result);
        } else {
            // Errors of the latest request: FileNotFoundException gives ERROR_NOT_FOUND, any other
            // read failure ERROR_UNREADABLE.
            listener.onError(((IOException) result).getMessage(),
                    result instanceof FileNotFoundException ? ERROR_NOT_FOUND : ERROR_UNREADABLE);
        }
    }
}
