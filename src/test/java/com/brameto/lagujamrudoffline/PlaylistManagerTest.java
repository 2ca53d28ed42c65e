/*
 * Runs one set of tests against each of three IntentService playlist managers, which take actions
 * named from their prefix and reply with prefixed local broadcasts. Each test creates the service
 * and seeds its static current playlist with a "base" playlist. It then sends actions through
 * onStartCommand and waits for replies through a TestSupport receiver registered for the five
 * broadcast actions. The extra keys are the constants of
 * Audioplayer_1594146509_c7fdab5236_PlaylistManager and are used with every manager. Each manager
 * is expected to share its playlist with AudioService and to record a LoadStatus readable from the
 * application.
 */
package com.brameto.lagujamrudoffline;

import static com.brameto.lagujamrudoffline.Audioplayer_1594146509_c7fdab5236_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each manager as Android starts it: an intent in, a local broadcast and a stored status out. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The pattern "{0}" labels each run with the first entry of its row, the class's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row pairs a class with its prefix, status reader, and current playlist getter and
        // setter, since the three managers name these members differently.
        return Arrays.asList(
                manager(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.getActionPrefix(),
                        Audioplayer_Service_PlaylistManager::readStatus,
                        Audioplayer_Service_PlaylistManager::getCurrentPlaylist, Audioplayer_Service_PlaylistManager::setCurrentPlaylist),
                manager(Audioplayer_1594146509_c7fdab5236_PlaylistManager.class, getPackagePrefix(),
                        Audioplayer_1594146509_c7fdab5236_PlaylistManager::getStatus,
                        Audioplayer_1594146509_c7fdab5236_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1594146509_c7fdab5236_PlaylistManager::setCurrentPlaylist),
                manager(Audio595274_PlaylistManager.class, Audio595274_PlaylistManager.getPackagePrefix(),
                        Audio595274_PlaylistManager::readStatus,
                        Audio595274_PlaylistManager::getLoadedPlaylist, Audio595274_PlaylistManager::setLoadedPlaylist));
    }

    private static Object[] manager(Class<? extends IntentService> type, String prefix, Function<Application, LoadStatus> status,
                                    Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        // The order of entries must match the constructor's parameters.
        return new Object[] {type.getSimpleName(), type, prefix, status, current, setCurrent};
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Function<Application, LoadStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<? extends IntentService> service;
    private TestSupport broadcasts;

    /**
     * name is taken only so that the runner can label the run; it is not stored.
     */
    public PlaylistManagerTest(String name, Class<? extends IntentService> type, String prefix, Function<Application, LoadStatus> status,
                               Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.type = type;
        this.prefix = prefix;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Before
    public void setUp() {
        // The receiver is registered before the service exists, so no reply can come before it
        // listens.
        broadcasts = new TestSupport(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // create() runs only onCreate; each send then delivers one command.
        service = Robolectric.buildService(type).create();
        Playlist base = new Playlist();
        base.id = "base";
        base.title = "Base";
        // The seeded playlist supplies the "base" id and "Base" title that the replies and the
        // reloaded file are checked against.
        setCurrent.accept(base);
    }

    private Intent intent(String action, String filename) {
        // Action names are the prefix plus "action." plus the action, for example prefix +
        // "action.LOAD". A null filename is still put as an extra.
        return new Intent(prefix + "action." + action).putExtra(EXTRA_FILENAME, filename);
    }

    private void send(Intent intent) {
        // The IntentService hands the intent to its worker thread, so results arrive as broadcasts
        // rather than when this returns.
        service.withIntent(intent).startCommand(0, 1);
    }

    private Intent reply(String broadcast) {
        // Waits up to ten seconds, idling the main looper that local broadcasts are delivered on.
        // It removes the broadcast, so a later reply with the same action is a new one.
        return broadcasts.next(prefix + "broadcast." + broadcast);
    }

    private void expandAndSave(String filename) {
        // The four array resources give the three tracks' files, titles, descriptions and types;
        // the save flag makes the expand also write the named file.
        send(intent("EXPAND", filename).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Test
    public void expandSavesAndTheFileLoadsBackWhole() {
        expandAndSave("list.json");
        assertEquals("base", reply("PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = current.get();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        // The expanded playlist must be the very object AudioService holds.
        assertSame(expanded, AudioService.getPlaylist());
        assertEquals("list.json", reply("PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, status.apply(app));

        // Loading the file just saved must restore the base title and every field of the third
        // track.
        send(intent("LOAD", "list.json"));
        assertEquals("base", reply("PLAYLIST_LOADED").getStringExtra(EXTRA_PLAYLIST_ID));
        // After a load the status reads FRESH, replacing the SAVED status from before.
        assertEquals(LoadStatus.FRESH, status.apply(app));
        Playlist loaded = current.get();
        assertEquals("Base", loaded.title);
        assertEquals("track3.wav", loaded.tracks.get(2).file);
        assertEquals("Third track (silent placeholder)", loaded.tracks.get(2).description);
        assertEquals("asset", loaded.tracks.get(2).type);
        assertSame(loaded, AudioService.getPlaylist());
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        send(intent("SAVE", "old.json"));
        reply("PLAYLIST_SAVED");
        // Sleeping 20 ms puts the file's age over the 10 ms limit passed with the load, so the
        // reply is STALE.
        Thread.sleep(20);
        send(intent("LOAD", "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", reply("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void missingFileIsNotFound() {
        send(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", reply("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
        assertEquals(LoadStatus.NOT_FOUND, status.apply(app));
    }

    @Test
    public void emptyNameIsAnError() {
        // An empty filename gives an ERROR broadcast with ERROR_LOADING, not a PLAYLIST_NOT_LOADED
        // reply.
        send(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", reply("ERROR").getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        setCurrent.accept(null);
        send(intent("SAVE", "list.json"));
        assertEquals("ERROR_SAVING", reply("ERROR").getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsTheNextLoad() {
        // CANCEL needs no filename. It makes the following LOAD end in CANCELLED_LOADING instead
        // of NOT_FOUND, and the current playlist must stay set.
        send(intent("CANCEL", null));
        send(intent("LOAD", "missing.json"));
        assertEquals("CANCELLED_LOADING", reply("ERROR").getStringExtra(EXTRA_STATUS));
        assertNotNull(current.get());
    }
}
