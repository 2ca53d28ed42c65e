/*
 * Shows the playlist's tracks in a RecyclerView grid, with a status line below. onCreate registers
 * for the playlist manager's loaded, not-loaded and expanded broadcasts, then starts its load
 * intent for PLAYLIST_FILE. A not-loaded broadcast builds a base playlist and requests its
 * expansion from string-array resources, with saving. The other two broadcasts refill the grid. A
 * tap loads the track's data through TrackDataLoader and starts AudioService with the descriptor.
 * A long press reads the tags on a worker thread behind progress dialog 3, then fills the info
 * fields and shows dialog 2.
 */
package com.brameto.lagujamrudoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: the playlist's tracks in a grid and a line that says
 * what is playing or what went wrong. A tap plays a track, a long press shows its info.
 */
public class Audioplayer_Activity extends Activity {
    /**
     * The same name is used for loading and for saving after expansion, so later starts find the
     * saved playlist.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    private static final int RECOMMENDED_COLUMNS = 2;

    /**
     * Set by PlayLoadedTrack.onError for unreadable or not-found tracks, and cleared at each tap.
     * While it is set, the status line shows it instead of the playing track.
     */
    String trackDataError;
    /**
     * These info fields are read only when dialog 2 is created.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    boolean trackInfoShown;

    private TextView status;
    private AudioItem playing;
    /**
     * The adapter's backing list. It is replaced completely on each loaded or expanded broadcast.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Nothing loaded (the first start) expands the app's own playlist and saves it; a loaded or
     * expanded playlist is shown.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A not-loaded broadcast leads to an expand request. The expanded broadcast that
            // follows then fills the grid through showPlaylist.
            if (Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            // Anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Both lambdas capture this binding's item. Rebinding a recycled view replaces both
            // listeners.
            holder.itemView.setOnClickListener(view -> loadTrack(item));
            // Returning true consumes the long press, so the click listener does not also fire.
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        status = findViewById(R.id.status);
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, RECOMMENDED_COLUMNS));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the answer cannot arrive unheard. It is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1594146509_c7fdab5236_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist base = new Playlist();
        // The base playlist is set as current before the expand request is sent.
        base.id = getPackageName();
        base.title = getString(R.string.playlist_title);
        Audioplayer_1594146509_c7fdab5236_PlaylistManager.setCurrentPlaylist(base);
        startService(new Intent(Audioplayer_1594146509_c7fdab5236_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1594146509_c7fdab5236_PlaylistManager.class)
                .putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1594146509_c7fdab5236_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist() {
        tracks.clear();
        // Copies the current playlist's track references. The playlist object itself is not kept.
        tracks.addAll(Audioplayer_1594146509_c7fdab5236_PlaylistManager.getCurrentPlaylist().tracks);
        adapter.notifyDataSetChanged();
    }

    private void loadTrack(AudioItem item) {
        // Clears the last error first, so an earlier failure does not replace the new track's
        // line.
        trackDataError = null;
        final PlayLoadedTrack listener = new PlayLoadedTrack(this, item);
        TrackDataLoader.load(this, item, new TrackDataLoader.TrackDataListener() {
            @Override
            public void onTrackData(TrackData trackData) {
                listener.onTrackData(trackData);
            }

            @Override
            public void onError(String message, int errorCode) {
                // Only the error path refreshes the line here. On success, playTrack refreshes it.
                listener.onError(message, errorCode);
                showStatus();
            }
        });
    }

    private void playTrack(AudioItem item, TrackData trackData) {
        playing = item;
        // playing is set before showStatus, so the line names the new track. AudioService closes
        // the descriptor.
        startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_TRACK, trackData.descriptor));
        showStatus();
    }

    /**
     * The line names the playing track beside the playlist that AudioService plays from, unless
     * the last track failed to load.
     */
    private void showStatus() {
        // Until a manager hands AudioService a playlist this is null, and the title shows as "".
        // With neither an error nor a playing track, the line is left unchanged.
        Playlist playlist = AudioService.getPlaylist();
        if (trackDataError != null) {
            status.setText(trackDataError);
        } else if (playing != null) {
            status.setText(getString(R.string.now_playing, playlist == null ? "" : playlist.title, playing.title));
        }
    }

    private void showTrackInfo(final AudioItem item) {
        // Shows progress dialog 3 on the main thread. Each of the three outcomes below removes it
        // again.
        showDialog(3);
        new Thread(() -> {
            try {
                // Read on a worker thread. A null result means no tags, and any IOException or
                // RuntimeException leads to the error toast.
                final TrackInfo info = TrackInfo.read(this, item);
                if (info == null) {
                    runOnUiThread(new ShowInfoWithoutTags(this, item));
                } else {
                    runOnUiThread(() -> new ShowInfoWithTags(this, item).onTrackInfo(info));
                }
            } catch (IOException | RuntimeException e) {
                runOnUiThread(new ShowInfoError(this));
            }
        }).start();
    }

    private void clearTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        infoDescription = "";
    }

    /**
     * Dialog 2 is built anew from the info fields the next time it shows.
     */
    private void resetInfoDialog() {
        // Without this, showDialog(2) reuses the dialog built for the first track shown, with its
        // old text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ids 3 and 2 are built here. Other ids go to the superclass.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * The listener for one tap. It holds the tapped item and the activity explicitly instead of
     * being an inner class.
     */
    static final class PlayLoadedTrack implements TrackDataLoader.TrackDataListener {

        PlayLoadedTrack(Audioplayer_Activity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            // Passes on the item captured when this listener was created, not whatever item is current
            // when the data arrives.
            outer.playTrack(this.item, trackData);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Only unreadable and not-found errors record the message. Any other code is ignored
            // here.
            if (errorCode == TrackDataLoader.ERROR_UNREADABLE || errorCode == TrackDataLoader.ERROR_NOT_FOUND) {
                outer.trackDataError = message;
            }
        }

        private final Audioplayer_Activity outer;
        private final AudioItem item;
    }

    /**
     * Runs on the main thread through runOnUiThread when TrackInfo.read returns tags.
     */
    static final class ShowInfoWithTags implements TrackInfoListener {

        ShowInfoWithTags(Audioplayer_Activity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);

            outer.clearTrackInfo();

            outer.infoTitle = item.title;

            // A null trackInfo leaves artist, album and genre as empty strings rather than null.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            }
            else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            // The comment is always cleared. The description always comes from the item, never from
            // trackInfo.
            outer.infoComment = "";
            outer.infoDescription = item.description;

            outer.resetInfoDialog();

            outer.trackInfoShown = true;

            // showStatus reads only trackDataError, playing and AudioService's playlist, so the
            // info fields do not change the line.
            outer.showStatus();

            // All info fields are assigned before showDialog(2), so the dialog reads this item's
            // values.
            outer.showDialog(2);
        }

        private final Audioplayer_Activity outer;
        private final AudioItem item;
    }

    /**
     * Used when TrackInfo.read returns null. Dialog 2 shows the title and description with empty
     * tag fields.
     */
    static final class ShowInfoWithoutTags implements Runnable {

        ShowInfoWithoutTags(Audioplayer_Activity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);

            outer.clearTrackInfo();
            // Calling this before the fields are set gives the same line, because showStatus does
            // not read them.
            outer.showStatus();

            outer.infoTitle = item.title;
            // These are reset explicitly so values from a previously shown track do not carry over.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;

            outer.resetInfoDialog();

            outer.trackInfoShown = true;
            outer.showDialog(2);
        }

        private final Audioplayer_Activity outer;
        private final AudioItem item;
    }

    /**
     * Used when reading throws. Dialog 2 is neither rebuilt nor shown, so the info fields keep the
     * previous track's values.
     */
    static final class ShowInfoError implements Runnable {

        ShowInfoError(Audioplayer_Activity activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast, matching the success paths.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        private final Audioplayer_Activity outer;
    }
}
