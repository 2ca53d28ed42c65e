/*
 * Holds a playlist's fields and tracks and turns them to and from JSON. PlaylistLoader reads a
 * playlist from, or writes one to, an app-private file that wraps the playlist JSON with a save
 * time, and tracks its progress in a volatile state. PlaylistExpander is itself a playlist: the
 * caller sets its fields, addTracks fills its track list, and build copies the result into a plain
 * Playlist through the same JSON round trip. The expander can be cancelled between tracks.
 */
package com.brameto.lagujamrudoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its own data and its tracks. PlaylistLoader loads one from, and saves one to, a
 * JSON file in the app's private files; PlaylistExpander builds one from a base playlist's data
 * and arrays of track data.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String imagePath;
    public int sortOrder;
    public String licenseKey;
    public String serverUrl;
    public String tracksUrl;
    public String imagesUrl;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * org.json drops a key put with a null value, which is how null fields stay out of the file;
     * sortOrder, an int, is always written.
     */
    JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            items.put(track.toJson());
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("description", description)
                .put("author", author)
                .put("genre", genre)
                .put("imagePath", imagePath)
                .put("sortOrder", sortOrder)
                .put("licenseKey", licenseKey)
                .put("serverUrl", serverUrl)
                .put("tracksUrl", tracksUrl)
                .put("imagesUrl", imagesUrl)
                .put("tracks", items);
    }

    /**
     * Only "tracks" is required: without it getJSONArray throws, while a missing string field
     * reads as null and a missing sortOrder as 0.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = optString(json, "id");
        playlist.title = optString(json, "title");
        playlist.description = optString(json, "description");
        playlist.author = optString(json, "author");
        playlist.genre = optString(json, "genre");
        playlist.imagePath = optString(json, "imagePath");
        playlist.sortOrder = json.optInt("sortOrder");
        playlist.licenseKey = optString(json, "licenseKey");
        playlist.serverUrl = optString(json, "serverUrl");
        playlist.tracksUrl = optString(json, "tracksUrl");
        playlist.imagesUrl = optString(json, "imagesUrl");
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            playlist.tracks.add(AudioItem.fromJson(items.getJSONObject(i)));
        }
        return playlist;
    }

    /**
     * A field that was null is not written, so it reads back as null.
     */
    private static String optString(JSONObject json, String key) {
        return json.has(key) ? json.optString(key) : null;
    }

    /**
     * Loads a playlist from a file (new PlaylistLoader()) or saves one to it
     * (new PlaylistLoader(playlist)). The file holds the playlist and the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a state written on the thread that loads or saves is seen by threads
         * polling the checks below.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The time the loaded file was saved, in milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                File file = context.getFileStreamPath(filename);
                // The whole file is read at once into an array of its length; a missing file makes
                // the FileInputStream throw FileNotFoundException.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                // A missing timestamp or playlist key throws JSONException, reported below as
                // IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // IOExceptions pass through as they are, so callers can still catch
                // FileNotFoundException; JSON errors are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // finish only moves RUNNING to FINISHED, so a state set elsewhere during the call,
            // such as CANCELLED, is kept.
            finish();
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The save time goes into the file and stays readable in timestamp after the call.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        public Playlist createPlaylist(Context context) {
            // The playlist from load or from the constructor; null for a no-argument loader that
            // has not loaded.
            return playlist;
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from its own fields, set by the caller, and the tracks given to addTracks.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Its own state, separate from the fields of the playlist it builds.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per index of the four arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before the call stays; the state does not go back to RUNNING.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // All four arrays are indexed by position in files, so the others must be at least as
            // long. A cancel from another thread stops the loop before the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The new playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            try {
                // The JSON round trip returns a plain Playlist, not this expander, with its own
                // track list.
                Playlist playlist = fromJson(toJson());
                state = PlaylistLoader.LoaderState.FINISHED;
                return playlist;
            } catch (JSONException e) {
                // A JSON failure yields null, as a cancel does, but leaves the state FAILED.
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
