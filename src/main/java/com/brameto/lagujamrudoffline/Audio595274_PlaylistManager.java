/*
 * Runs playlist loading, expanding and saving as queued intents on the single worker thread that
 * IntentService provides, one intent at a time, and reports each outcome as a local broadcast. A
 * LOAD reads a playlist file and stores the result in a static field. EXPAND builds a larger
 * playlist from that stored playlist plus string-array resources, and can then save it. SAVE
 * writes the stored playlist to a file. Every stage change is kept in a volatile field and also
 * committed to shared preferences, so the static query helpers can read the latest stage from any
 * component. CANCEL is handled on the main thread in onStartCommand, where it flags and stops
 * whatever the worker is running.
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

public class Audio595274_PlaylistManager extends IntentService {
    /**
     * Returned unchanged by getPackagePrefix.
     */
    static final String PACKAGE_PREFIX = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS".
     */
    static final String PREFERENCES_NAME = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager";

    static final String ACTION_LOAD = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.brameto.lagujamrudoffline.Audio595274.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so senders and
     * receivers must use these constants rather than building keys from PACKAGE_PREFIX.
     */
    static final String EXTRA_FILENAME = "com.brameto.lagujamrudoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.lagujamrudoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.brameto.lagujamrudoffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.lagujamrudoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.lagujamrudoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is visible to the static accessors. A
     * successful load or expand replaces it, setLoadedPlaylist can set it from outside, and EXPAND
     * and SAVE read it as their input.
     */
    static private Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker. It mirrors the persisted value and is the status that error and
     * not-loaded broadcasts report.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared within this instance, so later LOAD or EXPAND
     * intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so the cancel paths act on whichever loader ran most
     * recently.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audio595274_PlaylistManager() {
        super("Audio595274_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check. A LOAD intent
     * built without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(
            Context context,
            String filename
    ) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio595274_PlaylistManager.class
        );

        // Add the filename.
        intent.putExtra(
                EXTRA_FILENAME,
                filename
        );

        // Add the max age (no maximum age).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, found the file
     * missing or found it stale. Each failure case sets its own status. A plain cancellation sets
     * no status here and leaves LOADING, so that onHandleIntent can record CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAge
    ) {
        Playlist playlist = null;

        // Create a playlist loader.
        loader = new Playlist.PlaylistLoader();

        // Did we create a playlist loader?
        if (loader != null) {
            // The current time is taken before loading, so a playlist's age is measured from when
            // the load began, not from when it ended.
            try {
                // Get the current time.
                long now = System.currentTimeMillis();

                // Load from a file
                loader.load(
                        this,
                        filename
                );

                // Did the loading fail?
                if (loader.isCancelled() || loader.hasFailed()) {
                    // 1) Cancelled
                    // 2) Actual error
                    if (loader.hasFailed()) {
                        // A cancelled loader that has not failed falls through with no status
                        // change and a null result.
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                } else {
                    // Calculate the age of the playlist.
                    long age = now - loader.timestamp;

                    // Has a maximum age been specified?
                    if (maxAge > 0) {
                        // Is the age outside the limit?
                        if (age < 0 || age > maxAge) {
                            // The playlist is too old.
                            setStatus(LoadStatus.STALE);

                            // Done.
                            return playlist;
                        }
                    }

                    // Get the created playlist.
                    playlist = loader.createPlaylist(this);

                    // Set the status.
                    setStatus(LoadStatus.FRESH);

                    // Notify the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is its subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(LoadStatus.ERROR_LOADING);
            } // end try
        } // end if

        return playlist;
    } // end loadPlaylist()

    /**
     * Reads the last committed stage, which can have been written by an earlier run or process. It
     * yields UNKNOWN when no status has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        // Get the shared preferences interface.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE
        );

        // Without the contains check a missing key would still give UNKNOWN through the default,
        // so both paths agree.
        if (
                sharedPreferences != null &&
                sharedPreferences.contains("STATUS")
        ) {
            String statusName = sharedPreferences.getString(
                    "STATUS",
                    LoadStatus.UNKNOWN.name()
            );

            // valueOf throws IllegalArgumentException if the stored text is not a LoadStatus
            // name.
            status = LoadStatus.valueOf(statusName);
        } // end if

        return status;
    } // end readStatus()

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio595274_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * True only while an EXPAND intent is being handled and before it reaches a final status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    /**
     * Stores the enum constant's name so readStatus can turn it back with valueOf. Renaming a
     * LoadStatus constant makes old stored values unreadable.
     */
    private void writeStatus(
            String id,
            LoadStatus status
    ) {
        // Get the shared preferences interface.
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE
        );

        if (sharedPreferences != null) {
            // Get a preferences editor.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // commit rather than apply writes synchronously, so a readStatus call made right after
            // the broadcast that follows already sees the new value.
            if (editor != null) {
                editor.putString(
                        id,
                        status.name()
                );

                // Comit the change(s) synchronously.
                editor.commit();
            } // end if
        } // end if
    } // end writeStatus()

    /**
     * Every status change goes through here, which keeps the in-memory field and the preferences
     * in step.
     */
    private void setStatus(final LoadStatus status) {
        // Store the status.
        this.status = status;

        // Write the status.
        writeStatus(
                "STATUS",
                status
        );
    } // end setStatus()

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app process get
     * it.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status name so that one ERROR action can still tell load,
     * expand, save and cancel failures apart. Null filename or id extras are left out rather than
     * sent as null.
     */
    private void broadcastError(
            String filename,
            String playlistId
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, not this instance's field, so it works from other components
     * through any ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);

        return (
                (status == LoadStatus.LOADING) ||
                (status == LoadStatus.EXPANDING)
        );
    }

    /**
     * EXPANDING counts as saving because an expand may be followed by a save on the same worker.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);

        return (
                (status == LoadStatus.SAVING) ||
                (status == LoadStatus.EXPANDING)
        );
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static public String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    @Override
    public void onCreate() {
        // Do the default processing.
        super.onCreate();

        // onCreate runs before any intent is handled, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops unfinished work when the service is torn down. The loader is marked cancelled by
     * setting its state directly.
     */
    @Override
    public void onDestroy() {
        // Should the loader be stopped?
        if (
            status != LoadStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning())
        ) {
            // Skipped while the status is SAVING, so a save in progress is left running. The
            // expander below is cancelled whatever the status.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Should the expander be stopped?
        if (
            expander != null &&
            (expander.isPending() || expander.isRunning())
        ) {
            expander.cancel();
        }

        // Do the default processing.
        super.onDestroy();
    }

    /**
     * Wraps the playlist in a loader and writes it to the named file. On success it records SAVED
     * and broadcasts the filename. Invalid arguments or an IOException record ERROR_SAVING and
     * send an error broadcast.
     */
    private void savePlaylist(
            Playlist parentPlaylist,
            String filename
    ) {
        // Were either of the parameters not specified?
        if (
                parentPlaylist == null ||
                filename == null ||
                "".equals(filename)
        ) {
            // The playlist could not be saved.
            setStatus(LoadStatus.ERROR_SAVING);

            // Broadcast the error.
            broadcastError(
                    filename,
                    null
            );

            return;
        }

        // Set the status.
        setStatus(LoadStatus.SAVING);

        // The new loader replaces any earlier one, so a later CANCEL or onDestroy acts on this
        // saving loader.
        loader = new Playlist.PlaylistLoader(parentPlaylist);

        // Did we create a playlist loader?
        if (loader == null) {
            return;
        }

        try {
            // Save to a file
            loader.save(
                    this,
                    filename
            );

            // Set the status.
            setStatus(LoadStatus.SAVED);

            // Broadcast the fact that the playlist was saved.
            broadcastPlaylistSaved(filename);

            return;
        } catch (IOException ex) {
            // After the stack trace, control falls through to the shared error-reporting steps
            // below.
            ex.printStackTrace();
        }

        // The playlist could not be saved.
        setStatus(LoadStatus.ERROR_SAVING);

        // Broadcast the error.
        broadcastError(
                filename,
                null
        );
    } // end savePlaylist()

    /**
     * Runs on the worker thread, so each branch can block on file or resource work. A CANCEL
     * intent sent meanwhile has already taken effect in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            String filename;
            long maxAge;
            Playlist playlist;

            // LOADING is set before the filename is checked, so isLoadingOrExpanding is true from
            // the start of handling.
            setStatus(LoadStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit defaults to one day. For example, a file stamped
            // 90,000,000 ms before the load started is older than 86,400,000 ms and comes back
            // STALE.
            maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS
            );

            // Was the given filename valid?
            if (
                    filename == null ||
                    "".equals(filename)
            ) {
                // The playlist could not be loaded.
                setStatus(LoadStatus.ERROR_LOADING);

                // Broadcast the error.
                broadcastError(
                        filename,
                        null
                );

                return;
            }

            // Load the playlist.
            playlist = loadPlaylist(
                    filename,
                    maxAge
            );

            // Was the loading cancelled?
            if (
                    cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())
            ) {
                // Set the status.
                setStatus(LoadStatus.CANCELLED_LOADING);

                // Broadcast that loading was cancelled.
                broadcastError(
                    filename,
                    null
                );

                return;
            } // end if

            // Has a playlist been created?
            if (playlist != null) {
                // Broadcast the fact that the playlist was loaded.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before the broadcast is sent, so receivers that call
                // getLoadedPlaylist see the new playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                // Broadcast the fact that the playlist was not loaded.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, depending on how
                // loadPlaylist ended.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } // end else

            return;
        } // end if

        if (ACTION_EXPAND.equals(action)) {
            final Playlist parentPlaylist;
            final int filesResId;
            final int titlesResId;
            final int descriptionsResId;
            final int trackTypesResId;
            final String filename;
            final boolean saveAfterExpanding;
            Resources resources;
            String[] filenames;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            Playlist playlist;

            // Expansion always starts from the static playlist, so a LOAD or setLoadedPlaylist
            // must have set it beforehand.
            setStatus(LoadStatus.EXPANDING);

            playlist = null;
            parentPlaylist = loadedPlaylist;

            // Is there a playlist to expand?
            if (parentPlaylist == null) {
                // The playlist could not be expanded.
                setStatus(LoadStatus.ERROR_EXPANDING);

                // Broadcast the error.
                broadcastError(
                        null,
                        null
                );

                return;
            } // end if

            // Each of these four ids must name a string-array resource. A missing extra becomes 0,
            // which getStringArray cannot resolve.
            filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID,
                    0
            );
            titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID,
                    0
            );
            descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID,
                    0
            );
            trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID,
                    0
            );
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. For example, filename "" with the flag true
            // gives false. A null filename passes this test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            saveAfterExpanding = !("".equals(filename)) &&
                    intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false
                    );

            // Only a cancel that arrived before this point is seen here. A cancel during the track
            // build is caught by the expander check below.
            if (cancelled) {
                // Set the status.
                setStatus(LoadStatus.CANCELLED_EXPANDING);

                // Broadcast that expanding was cancelled.
                broadcastError(
                        null,
                        parentPlaylist.id
                );

                return;
            } else {
                if (parentPlaylist != null) {
                    // Get the application's resources.
                    resources = this.getResources();

                    if (resources != null) {
                        // Create a playlist expander.
                        expander = new Playlist.PlaylistExpander(
                                parentPlaylist.id,
                                parentPlaylist.title
                        );

                        // Is an expander available?
                        if (expander != null) {
                            // Get arrays of the track details.
                            filenames = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts with only the parent's id and title, so the rest
                            // of the parent's metadata is copied across by hand.
                            expander.description = parentPlaylist.description;
                            expander.imagePath = parentPlaylist.imagePath;
                            expander.author = parentPlaylist.author;
                            expander.genre = parentPlaylist.genre;

                            // Expand the parent playlist.
                            playlist = expander.addTracks(
                                    filenames, // file names
                                    titles, // titles
                                    descriptions, // descriptions
                                    trackTypes // track types
                            ).build();
                        } // end if
                    } // end if
                } // end if
            } // end if

            // A CANCEL handled on the main thread while addTracks or build ran marks the expander,
            // and that result is then thrown away.
            if (expander != null && expander.isCancelled()) {
                // Set the status.
                setStatus(LoadStatus.CANCELLED_EXPANDING);

                // Broadcast that expanding was cancelled.
                broadcastError(
                        null,
                        parentPlaylist.id
                );

                return;
            } // end if

            // Has a playlist been created?
            if (playlist != null) {
                setStatus(LoadStatus.EXPANDED);

                // Notify the audio service.
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast the fact that the playlist was expanded.
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // As with loading, the static field is replaced before the broadcast, so the
                // expanded playlist becomes the input for later SAVE and EXPAND intents.
                loadedPlaylist = playlist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expandedIntent);

                // Should we save the playlist afte expanding?
                if (saveAfterExpanding) {
                    // The save runs on the same worker after the EXPANDED broadcast. The status
                    // then moves on to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(
                            playlist,
                            filename
                    );
                } // end if
            } else {
                // The playlist could not be expanded.
                setStatus(LoadStatus.ERROR_EXPANDING);

                // Broadcast the error.
                broadcastError(
                        null,
                        parentPlaylist.id
                );

                return;
            }

            return;
        } // end if

        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again unless its arguments are invalid, in which case it
            // records ERROR_SAVING.
            setStatus(LoadStatus.SAVING);

            savePlaylist(
                    loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME)
            );

            return;
        } // end if

        // The cancel work was already done in onStartCommand before this intent was queued, so
        // nothing remains to do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    } // end onHandleIntent()

    /**
     * Runs on the main thread for every start request, which lets a CANCEL act at once while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf is called before the intent is passed on, yet super still queues the
                // CANCEL, and it reaches onHandleIntent if the worker is still running.
                stopSelf();
            } // end if
        } // end if

        return super.onStartCommand(
                intent,
                flags,
                startId
        );
    } // end onStartCommand()
} // end class
