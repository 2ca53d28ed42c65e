/*
 * Drives the player screen through Robolectric much as a user would. Each test launches
 * Audioplayer_Activity, passes the playlist manager and audio service start requests it issues to
 * new service instances through TestSupport, then checks the resulting grid, status text, dialogs
 * and toasts. setUp makes every opened track file read as one media source lasting 1000 ms, so
 * playback and metadata come from Robolectric's media shadows. Every launched screen is kept in
 * started so that tearDown can destroy it. The manager's static current playlist outlives a
 * launch, and a test clears it where it needs the next start to read the saved file.
 */
package com.brameto.lagujamrudoffline;

import static com.brameto.lagujamrudoffline.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** What the player screen does, run from the launcher activity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_ActivityTest {
    /**
     * Shadow media key that every track file resolves to, so media info and metadata are
     * registered against it alone.
     */
    private static final DataSource TRACK = DataSource.toDataSource("track");

    /**
     * Used here only to pass on started services; it is built with no actions, so its receiver
     * collects no broadcasts.
     */
    private final TestSupport services = new TestSupport();
    private final List<ActivityController<Audioplayer_Activity>> started = new ArrayList<>();
    private Audioplayer_Activity activity;

    @Before
    public void setUp() {
        // The host's part: every track file opened reads as the data source TRACK.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "track");
        // Robolectric's MediaInfo takes a duration and a preparation delay: 1000 ms long, prepared
        // with no delay.
        ShadowMediaPlayer.addMediaInfo(TRACK, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test: a screen left open would still hear the next test's broadcasts.
        for (ActivityController<Audioplayer_Activity> controller : started) {
            controller.destroy();
        }
    }

    private Audioplayer_Activity launch() {
        // setup() runs the activity through create, start and resume. The controller is recorded
        // before get() so that tearDown can destroy it even if the test fails later.
        started.add(Robolectric.buildActivity(Audioplayer_Activity.class).setup());
        return started.get(started.size() - 1).get();
    }

    /** Starts the app and runs its playlist manager until the grid shows the playlist. */
    private RecyclerView startApp(boolean firstStart) {
        activity = launch();
        // run blocks until a start request for the manager appears and fails after ten seconds. On
        // a first start the test expects two such requests and runs both; later starts need only
        // one.
        services.run(Audioplayer_1594146509_c7fdab5236_PlaylistManager.class);
        if (firstStart) {
            services.run(Audioplayer_1594146509_c7fdab5236_PlaylistManager.class);
        }
        RecyclerView grid = activity.findViewById(R.id.tracks);
        // Three children match the three tracks in the playlist resources; await idles the main
        // looper so that layout can happen.
        await(() -> grid.getChildCount() == 3);
        return grid;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void startShowsThePlaylist() {
        RecyclerView grid = startApp(true);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        System.out.println("Grid: " + titles);
        assertEquals(List.of("Track 1", "Track 2", "Track 3"), titles);
        // On the default screen the grid is expected to have two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The manager saves the playlist on its worker thread after the grid has it.
        await(() -> Audioplayer_1594146509_c7fdab5236_PlaylistManager.getStatus(activity) == LoadStatus.SAVED);
        assertTrue(activity.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILE).exists());

        // Clearing the shared playlist makes the next start read the file saved above, which the
        // manager reports as FRESH.
        Audioplayer_1594146509_c7fdab5236_PlaylistManager.setCurrentPlaylist(null);
        startApp(false);
        assertEquals(LoadStatus.FRESH, Audioplayer_1594146509_c7fdab5236_PlaylistManager.getStatus(activity));
    }

    @Test
    public void tapPlaysTheTrack() {
        RecyclerView grid = startApp(true);
        // Child 1 is the second track, so the status should read "Lagu Jamrud: Track 2".
        grid.getChildAt(1).performClick();
        // The tap issues a start request for AudioService; run hands it to a new instance, whose
        // player must then be playing.
        AudioService service = services.run(AudioService.class).get();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals("Lagu Jamrud: Track 2", status());

        // Pointing the first track at a file that doesn't exist makes its load fail; the status
        // must then show the same message recorded in trackDataError.
        Audioplayer_1594146509_c7fdab5236_PlaylistManager.getCurrentPlaylist().tracks.get(0).file = "missing.wav";
        grid.getChildAt(0).performClick();
        await(() -> activity.trackDataError != null);
        assertEquals(activity.trackDataError, status());
    }

    @Test
    public void anOlderRequestIsCancelledAndNotRecorded() {
        activity = launch();
        AudioItem item = new AudioItem("track1.wav", "Track 1", "", AudioItem.TYPE_ASSET);
        TrackDataLoader.load(activity, item, new Audioplayer_Activity.PlayLoadedTrack(activity, item));
        // The second load for the same item is expected to cancel the first without recording an
        // error, while still starting AudioService.
        TrackDataLoader.load(activity, item, new Audioplayer_Activity.PlayLoadedTrack(activity, item));
        services.run(AudioService.class);
        assertNull(activity.trackDataError);
        // run drains every pending start request, so this checks that nothing else was started
        // after it.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Called directly, onError does record its message, so the null above means that neither
        // load reported an error.
        new Audioplayer_Activity.PlayLoadedTrack(activity, item).onError("unreadable", TrackDataLoader.ERROR_UNREADABLE);
        assertEquals("unreadable", activity.trackDataError);
    }

    /** The dialog that a long press on the first track ends in, or null when it ends in a toast. */
    private AlertDialog longPressForInfo(RecyclerView grid) {
        // A long press first shows a progress dialog; the wait ends when a newer dialog becomes
        // the latest one, or when a toast appears.
        grid.getChildAt(0).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.getLatestToast() != null);
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown == progress ? null : (AlertDialog) shown;
    }

    @Test
    public void longPressShowsTheTrackInfo() {
        RecyclerView grid = startApp(true);
        // Metadata goes on TRACK because every track file reads as it; the album is left unset and
        // shows as empty.
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jamrud");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        AlertDialog dialog = longPressForInfo(grid);
        assertEquals("Track 1", shadowOf(dialog).getTitle().toString());
        // The message lists artist, album and genre, then a blank line, then the track's
        // description.
        assertEquals("Artist: Jamrud\nAlbum: \nGenre: Rock\n\nFirst track (silent placeholder)", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void infoWithoutTagsShowsTheTrackAndUnreadableInfoATip() {
        RecyclerView grid = startApp(true);
        AlertDialog dialog = longPressForInfo(grid);
        assertEquals("Artist: \nAlbum: \nGenre: \n\nFirst track (silent placeholder)", shadowOf(dialog).getMessage().toString());

        // Making the retriever throw for TRACK turns the long press into a toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(TRACK, new IllegalArgumentException("unreadable"));
        assertNull(longPressForInfo(grid));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenPicksTheColumnCountOnceTheViewHasItsWidth() {
        // A bare host activity holds the manager alone, so the test can set the view's width
        // directly.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(host);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(host, 3);
        view.setLayoutManager(manager);
        host.setContentView(view);
        assertEquals(3, manager.getSpanCount());
        // Laid out at twice the screen width and told that layout changed, the manager turns the
        // recommended 3 into 6 columns.
        view.layout(0, 0, 2 * ScreenUtils.getScreenWidth(host), 100);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(6, manager.getSpanCount());

        // Attached again, the count is worked out from the recommended 3 once more.
        host.setContentView(new View(host));
        host.setContentView(view);
        assertEquals(6, manager.getSpanCount());
    }
}
