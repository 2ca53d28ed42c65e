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

/**
 * An manager service operating Playlist data asynchronously.
 * Can load, expand and save playlist data.
 *
 * This service operates in the background.
 *
 */
public class Audioplayer_1594146509_c7fdab5236_PlaylistManager extends IntentService {
    /**
     * The field mirrors the stored status only for this instance. broadcastError and the
     * NOT_LOADED broadcast send its name, so setStatus must run before them.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing clears it, so every later load or expand in the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;

    // Arguments for intent actions (public)
    public static final String PACKAGE_PREFIX = "com.brameto.lagujamrudoffline.Audioplayer_1594146509_c7fdab5236.";
    public static final String ACTION_LOAD         = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";     // Action name when requesting to load a playlist from a file
    public static final String ACTION_SAVE         = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";     // Action name when requesting to save a playlist to a file
    public static final String ACTION_EXPAND       = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";   // Action name when requesting to expand a playlist (adding tracks to the base playlist data)
    public static final String ACTION_CANCEL       = PACKAGE_PREFIX + "PlaylistManager.action.CANCEL";   // Action name when requesting to cancel an action
    public static final String EXTRA_FILENAME      = "com.brameto.lagujamrudoffline.PlaylistManager.extra.FILENAME";                 // File name a playlist is loaded from or saved to (String)
    public static final String EXTRA_FILES_RES_ID  = "com.brameto.lagujamrudoffline.PlaylistManager.extra.FILES_RES_ID";             // Resource ID of a string array of audio files
    public static final String EXTRA_TITLES_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.TITLES_RES_ID";            // Resource ID of a string array of track titles
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // Resource ID of a string array of track descriptions
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.brameto.lagujamrudoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";  // Resource ID of a string array of track types
    public static final String PACKAGE_PREFIX_BROADCAST = PACKAGE_PREFIX + "PlaylistManager.broadcast.";    // Prefix String for any broadcasts of this service
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX_BROADCAST + "PLAYLIST_LOADED";        // Action name when a playlist has been loaded
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED  = PACKAGE_PREFIX_BROADCAST + "PLAYLIST_SAVED";         // Action name when a playlist has been saved
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";   // Action name when a playlist has been expanded by adding new tracks
    public static final String ACTION_BROADCAST_ERROR           = PACKAGE_PREFIX_BROADCAST + "ERROR";                  // Action name when an error has occurred during service execution
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";// Action name when a playlist could not be loaded
    public static final String EXTRA_PLAYLIST_ID     = "com.brameto.lagujamrudoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.lagujamrudoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS          = "com.brameto.lagujamrudoffline.PlaylistManager.extra.STATUS"; // extra describing status of service when an error has occured
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.lagujamrudoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean to describe whether an playlist should be saved after it has been expanded

    public Audioplayer_1594146509_c7fdab5236_PlaylistManager() { // Passes the worker thread name to IntentService
        super("Audioplayer_1594146509_c7fdab5236_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistPath) { // Builds an intent that loads a playlist from a file
        Intent retIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594146509_c7fdab5236_PlaylistManager.class);
        retIntent.putExtra(EXTRA_FILENAME, playlistPath);
        // A max age of 0 turns the staleness check in loadPlaylist off, so a file of any age
        // loads.
        retIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retIntent;
    }

    private Playlist loadPlaylist(String playlistPath, long maxAgeMilliSecs) { // Only helper method to load the playlist file and parse its data
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Taken before load() so the time spent loading does not count toward the file's
                // age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                this.loader.load(this, playlistPath);
                // A cancelled or failed load returns null; a failure sets ERROR_LOADING, which the
                // NOT_LOADED broadcast carries.
                if (this.loader.hasFailed())
                    setStatus(LoadStatus.ERROR_LOADING);
                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return playlist;

                // If the playlist file was created more than maxAgeMilliSecs ago,
                // it will be considered as out of date
                // See EXTRA_MAX_AGE_MILLISECS
                long elapsedMilliSecs = currentTimeMilliSecs - this.loader.timestamp;
                // A timestamp in the future (negative elapsed) counts as stale too. For example,
                // with the one-day default of 86400000 ms, a file written 90000000 ms ago is
                // STALE.
                if (maxAgeMilliSecs > 0 && (elapsedMilliSecs < 0 || elapsedMilliSecs > maxAgeMilliSecs))
                {
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }

                playlist = this.loader.createPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService is told before onHandleIntent replaces currentPlaylist and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) // fail gracefully
            {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void putStatus(String key, LoadStatus value) { // Only helper method to store a status value in the shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_PREFIX + "PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    static LoadStatus getStatus(ContextWrapper contextWrapper) { // Only helper method to read the stored status
        LoadStatus retStatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PACKAGE_PREFIX + "PlaylistManager", MODE_PRIVATE);
        // valueOf throws on a name that is not a LoadStatus constant. Renaming a constant breaks a
        // value stored under the old name.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            retStatus = LoadStatus.valueOf(sharedPreferences.getString("STATUS",
                    LoadStatus.UNKNOWN.name()));

        return retStatus;
    }

    /**
     * The stored status stays at LOADING or EXPANDING until a later setStatus, even after this
     * instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { // Only helper method to check whether an action of loading, or expanding a playlist is currently performed
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { // Only helper method to checks whether an action of saving, or expanding a playlist is currently performed
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) { // Only helper method to Checks whether an action of (just) expanding a playlist is currently performed
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() { // Only helper method to return the current playlist
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) { // Only helper method to replace the current playlist
        currentPlaylist = playlist;
    }

    public static String getPackagePrefix() { // Only helper method to return the prefix of this service's action names
        return Audioplayer_1594146509_c7fdab5236_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.";
    }

    private void setStatus(LoadStatus status){ // Only helper method to set service' status during execution
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) // Only helper method, sends a local broadcast after saving
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) // Only helper method, sends a local broadcast with error info
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename){ // Only helper method to save the playlist to a file
        // Also reached from expand when the save flag is set but no filename extra was given
        // (null).
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Replacing the loader lets a cancel request during the save mark this loader as
        // cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
            return;

        try {
            this.loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() { // Called when the service is created
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { // Called for every start request; a cancel request stops the running work
        // A cancel arrives here on the main thread while onHandleIntent may be busy on the worker.
        // The volatile fields carry the flag across.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent matches no branch for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() { // Called when the service is destroyed
        // A running save is left alone so its file write is not cancelled. The expander is
        // cancelled in every case.
        if (status != LoadStatus.SAVING)
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) { // Handles the queued requests on the worker thread
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action) == true) // When to load an playlist from a file
        {
            setStatus(LoadStatus.LOADING);

            String filename = intent.getStringExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILENAME);
            // Without the extra, a playlist older than one day (86400000 ms) counts as stale.
            // createLoadIntent passes 0 instead.
            long maxAge = intent.getLongExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading so a cancel that arrived mid-load wins over any result.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
            {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sendBroadcast so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries why nothing was loaded, for example STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action) == true) // When to expand the playlist
        {
            setStatus(LoadStatus.EXPANDING);

            Playlist playlist = null;
            String playlistId = null;
            if (currentPlaylist != null)
            {
                playlistId = currentPlaylist.id;
                // Each id must name a string array resource. A missing extra defaults to 0, which
                // names no resource.
                int filesResId   = intent.getIntExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId  = intent.getIntExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descsResId   = intent.getIntExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId   = intent.getIntExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename  = intent.getStringExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILENAME);
                // An empty filename disables saving. A null filename does not, and then leads to
                // ERROR_SAVING after EXPANDED.
                boolean save     = "".equals(filename) == false && intent.getBooleanExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The expander starts from the current playlist's id and title. The fields
                        // copied below keep its author, image, description and sort order in the
                        // built playlist.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null)
                        {
                            String[] files   = res.getStringArray(filesResId);
                            String[] titles  = res.getStringArray(titlesResId);
                            String[] descs   = res.getStringArray(descsResId);
                            String[] types   = res.getStringArray(typesResId);
                            expander.author = currentPlaylist.author;
                            expander.imagePath = currentPlaylist.imagePath;
                            expander.description = currentPlaylist.description;
                            expander.sortOrder = currentPlaylist.sortOrder;
                            playlist = expander.addTracks(files, titles, descs, types).build();
                        }
                    }
                }

                // Checked before the result so a cancel during addTracks or build discards the
                // expanded playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null)
                {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so receivers may see EXPANDED
                    // followed by SAVED or ERROR.
                    if (save)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action) == true) // When to save the playlist data to a file
        {
            // savePlaylist may immediately overwrite this with ERROR_SAVING when there is no
            // current playlist or filename.
            setStatus(LoadStatus.SAVING);
            String filename = intent.getStringExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(Audioplayer_1594146509_c7fdab5236_PlaylistManager.currentPlaylist, filename);
        }
    }
}
