/*
 * Holds a playlist in memory, with two helpers around it. PlaylistFile loads it from or saves it
 * to a private JSON file under a volatile state that another thread may set to CANCELLED;
 * PlaylistExpander collects tracks from parallel arrays, and build copies the result into a plain
 * Playlist. Both helpers check for a cancel only between tracks, and a cancelled load keeps the
 * earlier playlist.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its tracks and metadata. PlaylistFile keeps it in one of the app's private files,
 * as JSON; PlaylistExpander makes one from arrays of track files, titles, descriptions and types.
 */
public class Playlist {
    public final String id;
    public final String title;
    public long dateAdded;
    public long dateModified;
    public boolean isFavorite;
    public boolean isPublished;
    /**
     * Keyed by track path.
     */
    public Map<String, String> durations = new HashMap<>();
    /**
     * Like durations, these are saved and loaded as JSON objects of strings.
     */
    public Map<String, String> pictureSources = new HashMap<>();
    public Map<String, String> contentIdMap = new HashMap<>();
    public Map<String, String> fileCategories = new HashMap<>();
    /**
     * Final, so loading and build fill it by adding, never by replacing it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class PlaylistFile {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Set to CANCELLED from another thread, it stops a load or a save between two tracks.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the loaded file was last written, in milliseconds since the epoch.
         */
        public long lastModified;
        /**
         * Null until a load finishes, unless given to the constructor; save needs it set.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try {
                final File file = context.getFileStreamPath(filename);
                // openFileInput throws FileNotFoundException for a missing file, which leaves the
                // state FAILED.
                final byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                    in.readFully(data);
                }
                // Taken before parsing, so a damaged file still updates lastModified.
                lastModified = file.lastModified();
                final JSONObject json = new JSONObject(new String(data, "UTF-8"));
                final Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                loaded.dateAdded = json.getLong("dateAdded");
                loaded.dateModified = json.getLong("dateModified");
                loaded.isFavorite = json.getBoolean("isFavorite");
                loaded.isPublished = json.getBoolean("isPublished");
                loaded.durations = toMap(json.getJSONObject("durations"));
                loaded.pictureSources = toMap(json.getJSONObject("pictureSources"));
                loaded.contentIdMap = toMap(json.getJSONObject("contentIdMap"));
                loaded.fileCategories = toMap(json.getJSONObject("fileCategories"));
                final JSONArray tracks = json.getJSONArray("tracks");
                // Each track first checks the state, so a CANCELLED set from another thread ends
                // the loop and the partial playlist is dropped.
                for (int i = 0; i < tracks.length() && state == LoadState.LOADING; i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("path"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                // Only a load that ran to the end replaces playlist; after a cancel the state
                // stays CANCELLED and nothing is thrown.
                if (state == LoadState.LOADING) {
                    playlist = loaded;
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                // Parse errors reach the caller as IOException with the JSONException as cause, so
                // callers catch one type.
                throw new IOException("Damaged playlist file " + filename, e);
            } finally {
                // An exception leaves LOADING behind, which becomes FAILED; CANCELLED is kept as
                // it is.
                if (state == LoadState.LOADING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * Copies every key with getString, for the four string maps.
         */
        private static Map<String, String> toMap(JSONObject json) throws JSONException {
            final Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }

        public Playlist getPlaylist(Context context) {
            // Returns the playlist of the last finished load, or the one given to the constructor,
            // or null.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // A cancel seen before a track throws InterruptedIOException, an IOException,
                    // and nothing is written; a cancel after the last track no longer stops the
                    // write.
                    if (state != LoadState.SAVING) {
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    }
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // Keys match those load reads, so a saved file loads back to the same fields and
                // track order.
                final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("dateAdded", playlist.dateAdded).put("dateModified", playlist.dateModified)
                        .put("isFavorite", playlist.isFavorite).put("isPublished", playlist.isPublished)
                        .put("durations", new JSONObject(playlist.durations))
                        .put("pictureSources", new JSONObject(playlist.pictureSources))
                        .put("contentIdMap", new JSONObject(playlist.contentIdMap))
                        .put("fileCategories", new JSONObject(playlist.fileCategories))
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces the old file; the bytes are UTF-8, as load expects.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + playlist.id, e);
            } finally {
                // A failed write or JSON error leaves SAVING, which becomes FAILED; a cancel keeps
                // CANCELLED.
                if (state == LoadState.SAVING) {
                    state = LoadState.FAILED;
                }
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /**
         * Load and save never set CANCELLED themselves; it comes only from outside.
         */
        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Makes a playlist with its own id, title and metadata and a track for each file given to
     * addTracks.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * STARTING until addTracks first runs, RUNNING while it adds, FINISHED after; CANCELLED is
         * set by cancel and no step leaves it.
         */
        private enum Stage { STARTING, RUNNING, FINISHED, CANCELLED }

        private volatile Stage stage = Stage.STARTING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Adds one track for each file, with the title, description and track type at the same
         * index. cancel() stops it between two tracks.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Only the first call starts; a later call after FINISHED adds nothing, since the loop
            // needs RUNNING, and a cancel before the first call means no tracks are added.
            if (stage == Stage.STARTING) {
                stage = Stage.RUNNING;
            }
            for (int i = 0; i < files.length && stage == Stage.RUNNING; i++) {
                // titles, descriptions and trackTypes need at least as many entries as files, else
                // ArrayIndexOutOfBoundsException: three files and two titles fail at index 2,
                // after two tracks are added.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled run stays CANCELLED; only an uninterrupted run finishes.
            if (stage == Stage.RUNNING) {
                stage = Stage.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            // The metadata maps are handed over as the same objects; the track list is new but
            // holds the same AudioItems. A build after a cancel gives the tracks added so far.
            final Playlist playlist = new Playlist(id, title);
            playlist.dateAdded = dateAdded;
            playlist.dateModified = dateModified;
            playlist.isFavorite = isFavorite;
            playlist.isPublished = isPublished;
            playlist.durations = durations;
            playlist.pictureSources = pictureSources;
            playlist.contentIdMap = contentIdMap;
            playlist.fileCategories = fileCategories;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            // stage is volatile, so a call from another thread is seen at the next loop test.
            stage = Stage.CANCELLED;
        }

        public boolean isStarting() {
            return stage == Stage.STARTING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isCancelled() {
            return stage == Stage.CANCELLED;
        }
    }
}
