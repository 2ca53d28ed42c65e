package com.brameto.lagujamrudoffline;

/**
 * One entry of the audio cache: the state of a URL's download and the name of its file.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.NONE;
    public int progress;
    /**
     * Set while the downloaded file is in the cache.
     */
    public boolean flag;
    public String filename = "";

    /**
     * The item of a URL that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
