/*
 * Keeps a CacheItem per URL, holding its download status, progress, a flag and a file name, in
 * insertion order, and resolves file names against one directory. The public reads and writes lock
 * the map object. setStatus runs statusCallback after releasing that lock. Adding an item past the
 * capacity evicts the eldest item. If that item has a file, FileDeleter deletes the file in the
 * background and deleteCallback receives the result. load and save convert the capacity, the
 * directory and every item to JSON and back.
 */
package com.brameto.lagujamrudoffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: an item per URL, in the order they were added, and the directory where their
 * files go. Past its capacity the eldest item goes and its downloaded file is deleted. It is kept
 * in a JSON file in the app's private files.
 */
public class AudioCacheMap {
    /**
     * Called on the main thread, because FileDeleter reports from onPostExecute, with the evicted
     * URL, the file's path and whether the delete succeeded.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean result);
    }

    /**
     * With capacity 0, each item that item() inserts is evicted right away, so setters called on
     * EMPTY leave it empty. The new item's flag is false, so no file is deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that any thread can set it without the map's lock. It is copied to a local
     * before the null check.
     */
    public volatile AudioCacheApi.StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;

    /**
     * The maximum number of items kept. A value of 0 keeps none.
     */
    private final int capacity;
    /**
     * Android points java.io.tmpdir at the app's cache directory.
     */
    private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    /**
     * Uses insertion order, not access order. Re-putting an existing URL keeps its place, so the
     * first-added URL is always the one evicted.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each new entry. For example, with capacity 2 holding a and b, adding c
            // makes the size 3, so a is evicted.
            if (size() <= capacity) {
                return false;
            }
            // Deletes the eldest item's file before returning true. The LinkedHashMap then removes
            // the entry itself.
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private void evict(final String fromUri, CacheItem item) {
        // Only items with the flag set and a file name have a file to delete. Other items are
        // dropped without any deleteCallback.
        if (item.flag && item.filename.length() > 0) {
            final String path = new File(directory, item.filename).getPath();
            new FileDeleter(new FileDeleter.DeleteResultCallback() {
                @Override
                public void onResult(boolean deleted) {
                    // Read when the delete finishes, so a callback set after the eviction still
                    // gets the result. A null callback means no report.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(fromUri, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creates and inserts the item on first use. Callers hold the lock. The insertion may evict
     * another item, or with capacity 0 the new item itself.
     */
    private CacheItem item(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUrl, item);
        }
        return item;
    }

    /**
     * Only the compare-and-set is locked. Setting the same status returns early and fires no
     * callback. An unknown URL gets an item created for it.
     */
    public void setStatus(String fromUrl, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(fromUrl);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The callback runs without the map's lock, so a listener can call back into the map.
        AudioCacheApi.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(fromUrl, status);
        }
    }

    public synchronized void setProgress(String fromUrl, int progressPercent) {
        item(fromUrl).progress = progressPercent;
    }

    /**
     * Progress and status are set under two separate locks, so another thread may see the new
     * progress with the old status.
     */
    public void setProgressAndStatus(String fromUrl, int progressPercent, CacheItem.Status status) {
        setProgress(fromUrl, progressPercent);
        setStatus(fromUrl, status);
    }

    public synchronized void setFlag(String fromUrl, boolean flag) {
        item(fromUrl).flag = flag;
    }

    public synchronized void setFilename(String fromUrl, String filename) {
        item(fromUrl).filename = filename;
    }

    /**
     * The last segment of the URL's path, with characters other than letters, digits, '.', '_'
     * and '-' made '_'. A number in front keeps it apart from a file in the directory or a name
     * that another URL has.
     */
    public synchronized String generateFilename(String fromUrl) {
        // For a path ending in "My Song.mp3", base becomes "My_Song.mp3". A URL with no path
        // segment gets "audio".
        String last = Uri.parse(fromUrl).getLastPathSegment();
        String base = last == null ? "" : last.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.isEmpty()) {
            base = "audio";
        }
        String filename = base;
        // If "My_Song.mp3" exists on disk or is another URL's name, the loop tries
        // "1_My_Song.mp3", then "2_My_Song.mp3", and so on. The URL's own current name never
        // counts as taken.
        for (int i = 1; new File(directory, filename).exists() || isTaken(fromUrl, filename); i++) {
            filename = i + "_" + base;
        }
        return filename;
    }

    private boolean isTaken(String fromUrl, String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUrl) && entry.getValue().filename.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown URL gives NONE from an empty item, without inserting it as item() would.
     */
    public synchronized CacheItem.Status getStatus(String fromUrl) {
        return getItem(fromUrl).status;
    }

    public synchronized CacheItem getItem(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        // A known URL returns the live item itself, so changing its fields bypasses the lock. An
        // unknown URL returns a fresh item that is not in the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Whether the URL is in the cache with no download in progress, failed or cancelled.
     */
    public synchronized boolean isReady(String fromUrl) {
        CacheItem.Status status = getStatus(fromUrl);
        return status == CacheItem.Status.READY || status == CacheItem.Status.DOWNLOADED;
    }

    public synchronized boolean hasFile(String fromUrl) {
        CacheItem item = getItem(fromUrl);
        // Needs the flag as well as a name. A name alone means the download has not finished.
        return item.flag && item.filename.length() > 0;
    }

    /**
     * The path of the URL's file, or "" when it has none.
     */
    public synchronized String getFilePath(String fromUrl) {
        // Unlike hasFile, this ignores the flag, so an item that has a name but is not yet
        // downloaded still gets a path.
        String filename = getItem(fromUrl).filename;
        return filename.length() > 0 ? new File(directory, filename).getPath() : "";
    }

    /**
     * The file: URI of the URL's file, or "" when it has none.
     */
    public String getFileLocation(String fromUrl) {
        // Not synchronized itself, because getFilePath takes the lock.
        String path = getFilePath(fromUrl);
        return path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "";
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * Adds the other map's items, replacing those of the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies the other map's entries under its lock, then adds them under this map's lock. The
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        // The CacheItem objects are shared, not copied. New URLs go to the end, and overflow
        // evicts the eldest items, which may delete their files.
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(merged);
        }
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A missing file makes FileInputStream throw FileNotFoundException, which is passed to the
        // caller unwrapped.
        File file = context.getFileStreamPath(filename);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            // The loaded map has no deleteCallback or statusCallback until a caller sets them.
            AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
            map.directory = json.getString("directory");
            JSONArray list = json.getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                // Items are added in file order, so the order is restored. If the file holds more
                // items than the capacity, the earliest items are evicted while loading. A
                // repeated URL overwrites the first item's fields and keeps its place.
                CacheItem item = map.item(entry.getString("url"));
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // wrapped into an IOException below.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.flag = entry.getBoolean("flag");
                item.filename = entry.getString("filename");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        // Writes under the map's lock, with the same keys and UTF-8 encoding that load reads,
        // listing items in map order.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                list.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("flag", item.flag)
                        .put("filename", item.filename));
            }
            JSONObject json = new JSONObject()
                    .put("capacity", capacity)
                    .put("directory", directory)
                    .put("items", list);
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
