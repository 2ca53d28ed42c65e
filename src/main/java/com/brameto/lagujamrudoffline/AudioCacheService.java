/*
 * Keeps an in-memory map of cached audio items for the active cache file and runs all the work
 * around it: downloads, loading, saving and updating map files. That work is done by separate
 * background services, and this service learns of their results through local broadcasts, updating
 * item status, the pending URL set and one shared foreground notification. A download runs from
 * enqueueDownload to FileDownloader, back through FileDownloaderReceiver, and ends in
 * finishDownload, which leaves the foreground and saves once no download remains. Maps are handed
 * to the saver by file name through the static cacheMaps registry. The in-flight file names guard
 * against duplicate load and save requests. onCreate must run before any other call, because it
 * sets up localBroadcast and the receivers.
 */
package com.brameto.lagujamrudoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of maps shared by the static helpers, keyed by cache file name. startSaver puts a
     * map here before starting AudioCacheSaver with only the file name. It stays null until the
     * first putCacheMap creates it as a ConcurrentHashMap, so every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Passed as the first constructor argument of each AudioCacheMap this service creates, in the
     * field initializer, switchCache and onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Optional outside listener; statusCallback forwards to it after broadcasting, and null means
     * nothing is forwarded.
     */
    private AudioCacheApi.StatusCallback listener;

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public final void setStatusCallback(AudioCacheApi.StatusCallback listener) {
        this.listener = listener;
    }

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy; the null check in onCreate
     * keeps it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Created on first use by getNotificationBuilder and then reused, so progress updates only
     * change the content text and the progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of requests currently holding the foreground notification.
     * startForegroundNotification increments it, finishDownload decrements it, and the service
     * leaves the foreground when it reaches zero.
     */
    private int activeDownloads;

    /**
     * URLs whose download is in flight. It is reset to null whenever it becomes empty, so
     * isPending and removePending check for null first.
     */
    private Set<String> pendingUrls;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the map file a save is running for, or empty. startSaver refuses a second save of
     * the same name until the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the map file a plain load is running for, or empty. startLoad skips a repeat
     * request, and the loader receiver clears it on each outcome it accepts.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Millisecond timestamps compared by hasUnsavedChanges. For example, a change at 1000 after a
     * save marked at 900 counts as unsaved. Once the saver reports SAVED at 1200, the cache counts
     * as saved again.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Name of the active map file. An empty value means nothing has been selected yet, which
     * selectFile treats as the first selection and merges instead of saving.
     */
    private String currentFilename = "";
    private String nextFilename = "";

    /**
     * Receives the result of each deletion the map performs itself. Success sends DELETED with the
     * URL and path; failure sends ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
                return;
            }
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created before onCreate runs; onCreate replaces it only when it is null or the EMPTY
     * sentinel, and then attaches statusCallback.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Each item status change marks the cache as changed, so the next saveIfChanged writes it. It
     * then broadcasts STATUS_CHANGE with the status's enum name and the URL, and forwards the
     * change to the outside listener if one is set.
     */
    private AudioCacheApi.StatusCallback statusCallback = new AudioCacheApi.StatusCallback() {
        @Override
        public final void onStatusChanged(String fromUrl, CacheItem.Status status) {
            markChanged();

            Intent intent = new Intent();
            intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brameto.lagujamrudoffline.extra.STATUS", status.name());
            intent.putExtra("com.brameto.lagujamrudoffline.extra.FILE", fromUrl);

            localBroadcast.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUrl, status);
            }
        }
    };

    /**
     * Each call takes one count and reposts the same notification id, so all downloads share one
     * notification. Every call must be matched by exactly one finishDownload.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Starts AudioCacheUpdater as a foreground service to record a finished download in a map file
     * that is not the active one. It does nothing if the file name, URL or path is null or empty.
     */
    private void startUpdater(String filename, String url, String path, Intent downloaderIntent) {
        if (filename != null && !filename.isEmpty()
                && url != null && !url.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.brameto.lagujamrudoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // The downloader's extras are copied first, so values such as AUTOPLAY and
            // AUTOPLAY_INTENT are passed on. The three putExtra calls below then overwrite any
            // keys with the same name.
            if (downloaderIntent != null) {
                intent.putExtras(downloaderIntent.getExtras());
            }
            intent.putExtra("com.brameto.lagujamrudoffline.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.brameto.lagujamrudoffline.extra.KEY", url);
            intent.putExtra("com.brameto.lagujamrudoffline.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Stores a map under a non-empty file name and ignores a null or empty name; the registry is
     * created on the first call.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // A null map removes the entry for the file name
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was stored, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0
                && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Persists a per-file flag in the private "AudioCacheService" preferences under "notfound_"
     * plus the name; apply() writes it asynchronously. mergeAndDelete reads the flag through
     * isNotFound and skips files that were merged already or were missing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for names never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the name. A save already running for the same name makes this a no-op, and a null map
     * or empty name is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.brameto.lagujamrudoffline.extra.FILENAME", filename);
                savingFilename = filename;

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the map registered under filename the active one. If no map is registered yet, a fresh
     * map is created unless merging keeps the active one, that map is registered under the name,
     * and a load is started; the loader's LOADED broadcast later calls this again with merge true.
     * If a map is registered, it takes over this service's callbacks and, when merging, absorbs
     * the active map's entries before replacing it.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // Nothing in memory yet: load the file, into an empty map unless merging keeps the
            // active one
            if (!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            }
            // The map must report status changes here before the loaded data fills it.
            this.cacheMap.statusCallback = statusCallback;
            putCacheMap(filename, this.cacheMap);
            startLoad(filename);
        } else {
            // A map taken from the registry may carry callbacks set elsewhere, or none;
            // reattaching them makes its changes broadcast from this service.
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusCallback = statusCallback;

            // Merging runs into the registered map, which receives the active map's entries and
            // then becomes active; a map is never merged into itself.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set in both branches, so the loader receiver accepts a later LOADED for this name.
        this.currentFilename = filename;
    }

    /**
     * Returns true only when a map for a different, non-empty file name is already registered.
     * That map absorbs the active map's entries, becomes active and is re-registered under
     * currentFilename. Its file is then deleted in the background, flagged as not found and
     * dropped from the registry. An empty name, the current name or an unregistered name returns
     * false with no change.
     */
    private boolean mergeCache(String filename) {
        // Merges a loaded map into the active one, then deletes its file
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap cacheMap = getCacheMap(filename);
                if (cacheMap != null) {
                    if (cacheMap != null) {
                        cacheMap.deleteCallback = deleteCallback;
                        cacheMap.statusCallback = statusCallback;
                        if (cacheMap != this.cacheMap) {
                            if (this.cacheMap != null) {
                                cacheMap.mergeFrom(this.cacheMap);
                            }
                        }
                        this.cacheMap = cacheMap;

                        // From here on the current file name maps to the merged map, so the next
                        // save writes the merged content.
                        putCacheMap(currentFilename, this.cacheMap);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the map files are kept.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The deletion result is not used; the not-found flag below is set either
                        // way.
                        new FileDeleter(new FileDeleter.DeleteResultCallback() {
                            @Override
                            public final void onResult(boolean deleted) {
                            }
                        }).execute(path);
                    }
                    markNotFound(this, filename);

                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves the active map under the active name only when a change is newer than the last
     * completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.brameto.lagujamrudoffline.extra.FROM_URI", fromUrl);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.TO_PATH", toPath);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The active map is registered again before the save, so the saver finds the map now in use
     * under currentFilename.
     */
    private void saveCurrentCache() {
        putCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder uses the "audio_cache" channel that onCreate creates on Android O and later. It
     * is ongoing and alerts only once, so progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Resets the set to null when its last URL leaves, matching the null checks in isPending and
     * addPending.
     */
    private void removePending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Counterpart of startForegroundNotification. The count is clamped at zero, so an extra call
     * cannot drive it negative. For example, two downloads give a count of 2; the first to finish
     * leaves 1 and keeps the notification, and the second reaches 0, saves any changes and removes
     * the notification.
     */
    private void finishDownload() {
        // Leaves the foreground once the last download is done
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', otherwise after the last '\\', otherwise the whole
     * string; null gives "". For example, "/data/cache/song.mp3" gives "song.mp3".
     */
    private static String fileNameOnly(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }

    /**
     * Saves the active map under the given name, which may differ from currentFilename when
     * SAVE_CACHE supplies its own name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Creates the set on first use; the set ignores duplicate URLs.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Starts AudioCacheLoader as an ordinary service unless a load of the same name is already
     * tracked. Clearing a matching nextFilename keeps the saver receiver from starting the same
     * load a second time.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent startIntent = new Intent(this, AudioCacheLoader.class);
                startIntent.putExtra("com.brameto.lagujamrudoffline.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(startIntent);
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Forwards a progress value to the active map; it does nothing when there is no map.
     */
    public final void setItemProgress(String fromUrl, int progressPercent) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUrl, progressPercent);
        }
    }

    /**
     * Sets progress and status in one map call; it does nothing when there is no map.
     */
    public final void setItemProgressStatus(String fromUrl, int progressPercent, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUrl, progressPercent, status);
        }
    }

    /**
     * The map's status change reaches statusCallback, which marks the cache changed and broadcasts
     * it.
     */
    public final void setItemStatus(String fromUrl, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUrl, status);
        }
    }

    /**
     * Tells local listeners that a URL's file now sits at the given path; both receivers send it
     * after a finished download.
     */
    final void broadcastDownloaded(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.FROM_URI", fromUrl);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * This service sets the flag to true when a download finishes and to false when the file is
     * deleted.
     */
    public final void setItemFlag(String fromUrl, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUrl, flag);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * download was started. Returns false with no map, an empty URL or no network. The foreground
     * notification is started before any of these checks, and ended again when no download starts.
     */
    public final boolean enqueueDownload(final String fromUrl, boolean override,
                                         boolean autoplay, PendingIntent autoplayIntent) {
        // An in-flight URL returns before the notification, so no count is taken that could not be
        // released.
        if (isPending(fromUrl)) {
            return true;
        }
        // One count is taken here. Each path below either keeps it, when a download starts and a
        // later downloader or updater broadcast releases it through finishDownload, or releases it
        // at once.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // With override set, the existing-file check is skipped and the URL is downloaded
            // again.
            if (!override && cacheMap.hasFile(fromUrl)) {
                String path = cacheMap.getFilePath(fromUrl);
                File file = new File(path);
                // An entry whose file is gone falls through and is downloaded again.
                if (file.exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, path);
                    finishDownload();
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);
                String dir = cacheMap.getDirectory();
                File dirFile = new File(dir);
                // The mkdirs result is not checked, so an existing directory passes.
                dirFile.mkdirs();
                String filename = cacheMap.generateFilename(fromUrl);
                // The new filename must be stored before getFilePath is read below, so TO_PATH
                // points at the new file.
                cacheMap.setFilename(fromUrl, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brameto.lagujamrudoffline.extra.FROM_URI", fromUrl);
                intent.putExtra("com.brameto.lagujamrudoffline.extra.TO_PATH", cacheMap.getFilePath(fromUrl));

                intent.putExtra("com.brameto.lagujamrudoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brameto.lagujamrudoffline.extra.AUTOPLAY", autoplay);

                // Tags the download with the active map file. If another file is selected before
                // it finishes, the receiver treats it as not current and records it through the
                // updater.
                intent.putExtra("com.brameto.lagujamrudoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);

                intent.putExtra("com.brameto.lagujamrudoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.brameto.lagujamrudoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite. override only decides whether
                // the existing-file check above is skipped.
                intent.putExtra("com.brameto.lagujamrudoffline.extra.OVERWRITE", false);

                // HTML pages are not accepted as audio files
                ArrayList<String> unacceptableList = new ArrayList<>();
                unacceptableList.add("text/html");
                intent.putStringArrayListExtra("com.brameto.lagujamrudoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableList);

                startService(intent);

                // The URL is marked pending after the download service starts; the receiver's
                // DOWNLOADING handler adds it again, and the set ignores the duplicate.
                addPending(fromUrl);

                return true;
            }
        }
        // No map, an empty URL or no network releases the count taken above.
        finishDownload();
        return false;
    }

    /**
     * Returns "" when there is no active map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.FROM_URI", fromUrl);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no better detail is at
     * hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Acts only for a name other than the active one that has not been flagged as not found;
     * filename must be non-null. The loader runs with MERGE_AND_DELETE. On LOADED the loader
     * receiver calls mergeCache, and on FILE_NOT_FOUND it flags the name.
     */
    public final void mergeAndDelete(String filename) {
        // Loads the given map file in the background so it can be merged and deleted
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brameto.lagujamrudoffline.extra.FILENAME", filename);
            intent.putExtra("com.brameto.lagujamrudoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void broadcastErrorMessage(String fromUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.FILE", fromUrl);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The same name does nothing. The first selection, while currentFilename is empty, merges the
     * existing entries into the new file's map. Later selections save the current map under its
     * own name first and then switch without merging. With no active map at all it switches
     * directly. filename must be non-null.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrentCache();
            }

            switchCache(filename, false);
        }
    }

    /**
     * Safe for a null URL and for an empty pending set.
     */
    final boolean isPending(final String fromUrl) {
        return pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl);
    }

    /**
     * Plain download without override or autoplay; returns enqueueDownload's result.
     */
    public final boolean download(String fromUrl) {
        return enqueueDownload(fromUrl, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. The count and pending entry are released when the
     * downloader answers with CANCELLED.
     */
    public final void cancelDownload(String fromUrl) {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUrl);

            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.brameto.lagujamrudoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brameto.lagujamrudoffline.extra.FROM_URI", fromUrl);
                intent.putExtra("com.brameto.lagujamrudoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brameto.lagujamrudoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the active map has a file for the URL, even when its path is empty or
     * the later deletion fails. The deletion result arrives asynchronously as DELETED or ERROR.
     */
    public final boolean deleteFromCache(final String fromUrl) {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0
                && cacheMap.hasFile(fromUrl)) {
            final String path = cacheMap.getFilePath(fromUrl);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            // The entry stays in the map, unflagged and with status READY; the
                            // status change also marks the cache changed.
                            if (result) {
                                cacheMap.setFlag(fromUrl, false);
                                cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                                broadcastDeleted(fromUrl, path);
                                return;
                            }
                            broadcastErrorMessage(fromUrl,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone: only reset the entry
                    cacheMap.setFlag(fromUrl, false);
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no active map.
     */
    public final CacheItem getItem(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUrl);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false when there is no active map.
     */
    public final boolean isReady(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.isReady(fromUrl);
        }
        return false;
    }

    public final boolean hasFile(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.hasFile(fromUrl);
        }
        return false;
    }

    /**
     * Returns "" when there is no active map; getFileLocation below does the same.
     */
    public final String getFilePath(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUrl);
        }
        return "";
    }

    public final String getFileLocation(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getFileLocation(fromUrl);
        }
        return "";
    }

    /**
     * Sent when a map file has been applied, either as a plain load of the current file or as a
     * merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; the extra carries the map file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a URL has started, with its target path.
     */
    private void broadcastDownloading(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.FROM_URI", fromUrl);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent once the saver confirms the tracked file was written.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagujamrudoffline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver registration below and every broadcast uses it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The channel must exist before the first foreground notification on Android O and later.
        // Low importance, no badge, lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually created a map already; this replaces a null or EMPTY
        // sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brameto.lagujamrudoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brameto.lagujamrudoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brameto.lagujamrudoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brameto.lagujamrudoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brameto.lagujamrudoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Clearing the in-flight names lets a new service instance start saves and loads
                // without stale guards.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brameto.lagujamrudoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast touches the map. saveIfChanged then
     * registers the map in the static registry before the service drops it, so the saver can still
     * find it by name. Finally the callbacks are detached, so any code still holding the map no
     * longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action, so intent and its action must be non-null. START and SET_ITEM only
     * start the service. START_NOT_STICKY means the system does not restart the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.brameto.lagujamrudoffline.AudioCache.action.START")) {

        } else if (action.equals("com.brameto.lagujamrudoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.brameto.lagujamrudoffline.extra.FILENAME");
            // With no name given, the active file is saved; if there is also no active name,
            // startSaver ignores the empty name.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                // Fall back to the active file when none is given
                filename = currentFilename;
            }
            boolean ifChanged = intent.getBooleanExtra(
                    "com.brameto.lagujamrudoffline.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs; with it set, only unsaved changes
            // trigger one.
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.brameto.lagujamrudoffline.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.brameto.lagujamrudoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);

        } else if (action.equals("com.brameto.lagujamrudoffline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.brameto.lagujamrudoffline.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.brameto.lagujamrudoffline.extra.FROM_URI");
            boolean override = intent.getBooleanExtra(
                    "com.brameto.lagujamrudoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.brameto.lagujamrudoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.brameto.lagujamrudoffline.extra.AUTOPLAY_INTENT");

            // The queueing result is not reported back to the sender of the intent.
            enqueueDownload(fromUrl, override, autoplay, autoplayIntent);

        } else if (action.equals("com.brameto.lagujamrudoffline.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.brameto.lagujamrudoffline.extra.FROM_URI");
            deleteFromCache(fromUrl);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Handles outcomes from AudioCacheUpdater, which records downloads for map files that were not
     * active. SAVED fires the autoplay intent when asked and broadcasts DOWNLOADED. SAVED,
     * CANCELLED and ERROR each release the foreground count only while the URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brameto.lagujamrudoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.lagujamrudoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brameto.lagujamrudoffline.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.brameto.lagujamrudoffline.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.brameto.lagujamrudoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // The pending check prevents a second release when the downloader receiver has
                    // already released this URL.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.brameto.lagujamrudoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.lagujamrudoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ("com.brameto.lagujamrudoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brameto.lagujamrudoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Each broadcast carries the map file name the download was started for, and current is true
     * when that name is the active one. Map updates and broadcasts happen only when current is
     * true or the active map's isReady reports true for the URL. The handlers read cacheMap
     * directly, so they rely on the map existing between onCreate and onDestroy.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receivedContext, Intent receivedIntent) {
            final String action = receivedIntent.getAction();

            final String filenameExtra = receivedIntent.getStringExtra(
                    "com.brameto.lagujamrudoffline.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the active cache file
            final boolean current = filenameExtra != null
                    && filenameExtra.equals(currentFilename);

            if ("com.brameto.lagujamrudoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = receivedIntent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (current || cacheMap.isReady(from)) {
                        final String to = receivedIntent.getStringExtra(
                                "com.brameto.lagujamrudoffline.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Marks the URL pending, so its later outcome releases the foreground
                        // count.
                        addPending(from);
                        broadcastDownloading(from, to);
                    }
                }
            } else if ("com.brameto.lagujamrudoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = receivedIntent.getStringExtra("com.brameto.lagujamrudoffline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (current || cacheMap.isReady(from)) {
                        String to = receivedIntent.getStringExtra(
                                "com.brameto.lagujamrudoffline.extra.TO_PATH");

                        // Flag and status change together, and the status change marks the cache
                        // changed for the next save.
                        cacheMap.setFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = receivedIntent.getBooleanExtra(
                                "com.brameto.lagujamrudoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = receivedIntent.getParcelableExtra(
                                    "com.brameto.lagujamrudoffline.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Read before removePending, which would otherwise make isPending false.
                        boolean wasPending = current || isPending(from);
                        removePending(from);
                        broadcastDownloaded(from, to);
                        if (wasPending) {
                            finishDownload();
                        }
                    }

                    // A download for another map file is also recorded in that file through the
                    // updater. A null file name makes startUpdater do nothing.
                    if (!current) {
                        // Record the download in the cache file it was started for
                        String to = receivedIntent.getStringExtra(
                                "com.brameto.lagujamrudoffline.extra.TO_PATH");

                        startUpdater(filenameExtra, from, to, receivedIntent);
                    }
                }
            } else if ("com.brameto.lagujamrudoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = receivedIntent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (current || cacheMap.isReady(from)) {
                        // Byte counts are passed to the progress bar as int max and current
                        // values. For example, 512000 of 2048000 bytes shows a bar one quarter
                        // full. The notification keeps the foreground id, so it replaces the
                        // shared notification.
                        long progress = receivedIntent.getLongExtra(
                                "com.brameto.lagujamrudoffline.extra.PROGRESS_BYTES", 0L);
                        long max = receivedIntent.getLongExtra(
                                "com.brameto.lagujamrudoffline.extra.TOTAL_BYTES", 0L);

                        String path = receivedIntent.getStringExtra(
                                "com.brameto.lagujamrudoffline.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            name = fileNameOnly(path);
                        }
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(name)
                                        .setProgress((int) max, (int) progress, false)
                                        .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.brameto.lagujamrudoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = receivedIntent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (current || cacheMap.isReady(from)) {
                        // The status is changed only when the download belongs to the active map
                        // or its item is ready there.
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                    }

                    // Also for a download started for another cache file, which still counts
                    // as pending here.
                    if (current || isPending(from)) {
                        removePending(from);
                        finishDownload();
                    }
                }
            } else if ("com.brameto.lagujamrudoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = receivedIntent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (current || cacheMap.isReady(from)) {
                        // The downloader's message is forwarded when present; otherwise a generic
                        // ERROR is sent.
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);

                        String errorMessage = receivedIntent.getStringExtra(
                                "com.brameto.lagujamrudoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.brameto.lagujamrudoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.brameto.lagujamrudoffline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.brameto.lagujamrudoffline.extra.FILE", from);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    if (current || isPending(from)) {
                        removePending(from);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. A merge load calls mergeCache and, on success, marks the
     * cache changed so the merged result is saved later. A plain load is applied only if its file
     * is still the active one, so a load for a file deselected in the meantime is ignored.
     * Cancellations and errors matter only for the load tracked in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.brameto.lagujamrudoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.brameto.lagujamrudoffline.extra.MERGE_AND_DELETE",
                            false)) {
                        if (mergeCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Merging keeps entries added to the active map while the load was
                            // running.
                            switchCache(filename, true);

                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            markChanged();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.brameto.lagujamrudoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FILENAME");

                // Only the load this service is tracking is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brameto.lagujamrudoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FILENAME");

                // A missing file for a merge is flagged, so mergeAndDelete does not request it
                // again.
                if (intent.getBooleanExtra("com.brameto.lagujamrudoffline.extra.MERGE_AND_DELETE",
                        false)) {
                    // Remember the missing file so it is not requested again
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brameto.lagujamrudoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FILENAME");

                // Errors from merge loads are dropped; only the tracked plain load reports ERROR.
                if (!intent.getBooleanExtra("com.brameto.lagujamrudoffline.extra.MERGE_AND_DELETE",
                        false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes only for the file in savingFilename. SAVED records the save
     * time, so hasUnsavedChanges turns false. Every accepted outcome clears the guard and then
     * starts a waiting load from nextFilename, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.brameto.lagujamrudoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    markSaved();
                    broadcastSaved(filename);

                    savingFilename = "";

                    // Start the load that waited for the save to finish
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.brameto.lagujamrudoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.brameto.lagujamrudoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.brameto.lagujamrudoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.brameto.lagujamrudoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    // The guard is cleared on errors too, so a later save of the same file can
                    // start.
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }
}
