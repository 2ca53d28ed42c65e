/*
 * A background IntentService that loads, expands, saves and cancels playlists, and reports each
 * outcome through in-process local broadcasts. onHandleIntent picks a path by action: load reads a
 * file through a PlaylistLoader and checks its age; expand builds a new playlist from the current
 * one plus four string-array resources; save writes the current playlist to a file. Every step
 * records a LoadStatus both in a field and in SharedPreferences, so the static helpers can report
 * progress to other components without a service instance. The current playlist lives in a static
 * field shared with callers, and cancel requests are acted on in onStartCommand so they can reach
 * work already in progress.
 */
package com.brameto.lagujamrudoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * the same constants; getActionPrefix exposes it to other components.
     */
    private static final String ACTION_PREFIX = "com.brameto.lagujamrudoffline.Audioplayer_1594146235_e2f6dcd8d9.PlaylistManager.";
    /**
     * The SharedPreferences file that holds the status is named after the prefix without its
     * trailing dot.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extras use a prefix different from the actions, so intents built elsewhere must use these
     * exact keys.
     */
    private static final String EXTRA_FILENAME = "com.brameto.lagujamrudoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.lagujamrudoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.lagujamrudoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.brameto.lagujamrudoffline.PlaylistManager.extra.STATUS";
    private static final String KEY_STATUS = "STATUS";
    /**
     * This is static, so it is shared by all instances and by callers of setCurrentPlaylist. It is
     * replaced only on a successful load or expand, inside the broadcast methods, and it is read
     * by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent changes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader = null;
    private volatile Playlist.PlaylistExpander mPlaylistExpander = null;
    /**
     * This is set to true only in onStartCommand and is never cleared here. Once a cancel arrives,
     * any later load or expand handled by this instance ends as cancelled.
     */
    private volatile boolean mCancelLoading = false;
    /**
     * This in-memory copy of the last status is sent in error and not-loaded broadcasts, and
     * onDestroy checks it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager mBroadcastMan = null;

    public Audioplayer_Service_PlaylistManager() {
        super("Audioplayer_1594146235_e2f6dcd8d9_PlaylistManager");
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as "ignore age". A playlist loaded
     * through this intent is therefore never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * A missing key gives UNKNOWN. valueOf would throw on a string that is not an enum name, but
     * setStatus only ever writes enum names.
     */
    static LoadStatus readStatus(ContextWrapper wrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                result = LoadStatus.valueOf(prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the status field, so any Context can
     * query progress while the service runs or after it stops.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.LOADING || status ==  LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.SAVING || status ==  LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager keeps every broadcast from this service inside the app process.
        mBroadcastMan = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // An active loader is cancelled unless the service is saving
        if (status != LoadStatus.SAVING) {

            if (mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
                mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        }

        // The expander is cancelled whatever the current status is, unlike the loader above.
        if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true at once.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename ends with ERROR_LOADING and an error broadcast that
                // has no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING).
                // When it returns null, the not-loaded broadcast carries that status.
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // If we are told to cancel loading while the loading took place, or the loader
                // has been cancelled, do not broadcast that we loaded the playlist
                if (mCancelLoading || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is updated only inside broadcastPlaylistLoaded, not here.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }

            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(LoadStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;

                Playlist current = getCurrentPlaylist();

                // Expansion needs a current playlist, set by an earlier load, an earlier expand or
                // setCurrentPlaylist.
                if (current == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = current.id;

                // Callers must supply all four array ids. A missing extra gives 0, which is not a
                // valid resource id, and getStringArray throws Resources.NotFoundException for it.
                final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save happens only when the flag is true and the filename is not empty. A null
                // filename passes this test, because "".equals(null) is false, but savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If we are told to cancel before even beginning, do set status as cancelled
                if (mCancelLoading) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null) {

                    final Resources resources = this.getResources();

                    if (resources != null) {

                        // The expander is stored in a field before any work starts, so a cancel in
                        // onStartCommand or onDestroy can reach it mid-build.
                        mPlaylistExpander = new Playlist.PlaylistExpander(current.id, current.title);

                        if (mPlaylistExpander != null) {

                            final String[] dataset = resources.getStringArray(filesArrayId);
                            final String[] titles = resources.getStringArray(titlesArrayId);
                            final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            final String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                            // The license key and URLs are copied from the current playlist, so
                            // the expanded playlist keeps the same source settings.
                            mPlaylistExpander.licenseKey = current.licenseKey;
                            mPlaylistExpander.serverUrl = current.serverUrl;
                            mPlaylistExpander.tracksUrl = current.tracksUrl;
                            mPlaylistExpander.imagesUrl = current.imagesUrl;
                            // The four arrays are passed exactly as read; this code does not check
                            // that their lengths match.
                            playlist = mPlaylistExpander
                                .addTracks(dataset, titles, descriptions, trackTypes)
                                .build();
                        }
                    }

                }

                // If we were told to cancel while expanding playlist do not broadcast success
                if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // On success the order is: persist EXPANDED, notify AudioService, then broadcast
                // (which also replaces currentPlaylist). The optional save then moves the status
                // through SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    broadcastPlaylistExpanded(playlist);
                    
                    // Save playlist if requested
                    if (saveAfterExpansion) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }

            else if (ACTION_SAVE.equals(action)) {

                // The save action writes whatever the static current playlist is at this moment.
                // savePlaylist validates it and sets SAVING again.
                setStatus(LoadStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued. That lets cancel flags
     * be set while onHandleIntent is busy with another request. The cancel intent is still passed
     * to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                mCancelLoading = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any pending or running loader or
                // expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new status as soon
     * as this returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, LoadStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // A new loader is created for each load and kept in the field so the cancel paths can
        // reach it.
        mPlaylistLoader = new Playlist.PlaylistLoader();

        if (mPlaylistLoader != null) {
            try {
                // The timestamp is taken before loading, so time spent loading is not added to the
                // computed age.
                final long curTimestamp = System.currentTimeMillis();
                mPlaylistLoader.load(this, filename);

                // Stop here if loading was cancelled or failed
                if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed()) {
                    if (mPlaylistLoader.hasFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: maxAge is one day (86400000 ms) and the saved timestamp is two days
                // old, so age = 172800000 > 86400000 and the status becomes STALE with a null
                // result. A negative age means the timestamp is later than now, and it is also
                // treated as stale.
                final long age = curTimestamp - mPlaylistLoader.timestamp;

                // Only consider a playlist too old if age exceded maximum
                // If maxAge is zero or negative, do not even consider the age of the playlist
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(LoadStatus.STALE);
                }
                else {
                    playlist = mPlaylistLoader.createPlaylist(this);
                    setStatus(LoadStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // This replaces mPlaylistLoader with a loader that wraps the playlist being written. While
        // the status is SAVING, onDestroy leaves it uncancelled.
        mPlaylistLoader = new Playlist.PlaylistLoader(playlist);

        if (mPlaylistLoader != null) {
            try {
                mPlaylistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Besides broadcasting, this sets the static current playlist, so later expand and save
     * requests act on the newly loaded one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastMan.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastMan.sendBroadcast(i);
        }
    }

    /**
     * The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        mBroadcastMan.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        mBroadcastMan.sendBroadcast(i);
    }

    /**
     * The status name is always sent. The filename and playlist id are added only when they are
     * not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastMan.sendBroadcast(i);
    }
}
