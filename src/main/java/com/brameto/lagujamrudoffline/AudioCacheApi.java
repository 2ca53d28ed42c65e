/*
 * Declares the operations on the audio cache: queueing, cancelling and deleting downloads,
 * selecting or merging a cache file, reading an item's state and file path, and setting its
 * status, progress and flag.
 */
package com.brameto.lagujamrudoffline;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap calls this outside its lock, and only when an item's status actually changes.
     */
    interface StatusCallback {
        void onStatusChanged(String fromUrl, CacheItem.Status status);
    }

    void setStatusCallback(StatusCallback listener);

    boolean download(String fromUrl);

    boolean enqueueDownload(String fromUrl, boolean override, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUrl);

    boolean deleteFromCache(String fromUrl);

    void selectFile(String filename);

    void mergeAndDelete(String filename);

    CacheItem getItem(String fromUrl);

    boolean isReady(String fromUrl);

    boolean hasFile(String fromUrl);

    String getFilePath(String fromUrl);

    String getFileLocation(String fromUrl);

    String getCacheDirectory();

    void setItemStatus(String fromUrl, CacheItem.Status status);

    void setItemProgress(String fromUrl, int progressPercent);

    void setItemProgressStatus(String fromUrl, int progressPercent, CacheItem.Status status);

    void setItemFlag(String fromUrl, boolean flag);
}
