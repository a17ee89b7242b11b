/*
 * Holds a playlist's metadata and an ordered, mutable track list, and offers two builders for it.
 * PlaylistFile reads one playlist from a JSON file in app storage or writes one there, and
 * PlaylistExpander assembles one from parallel string arrays. Both keep progress in a volatile
 * State field so another thread can poll it, and both can be stopped part way by a flag set from
 * outside, so a caller can run load or expand on a worker thread and check the state before taking
 * the result.
 */
package com.torvevio.jilljillala;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String image;
    public String creator;
    public String category;
    /**
     * The reference is final but the list is open to adding and removing; save writes tracks in
     * list order and load adds them back in file order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Shared lifecycle: PENDING until the first call, RUNNING during it; PlaylistFile then ends in
     * DONE, CANCELLED or FAILED, while PlaylistExpander only ever sets RUNNING and DONE.
     */
    private enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

    /**
     * Reads or writes one playlist as a JSON file in the app's files folder.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Set from another thread to stop a load under way.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * The loaded file's time.
         */
        public long timestamp;
        private volatile State state = State.PENDING;
        /**
         * Set by the constructor for save, or replaced only by a load that reaches its end, so a
         * failed or cancelled load keeps what was there, null for the no-argument constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing. A file that is no playlist
         * leaves hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // Taken before the file is opened, so a missing file leaves 0 here
                // (File.lastModified) even though openFileInput then throws.
                timestamp = context.getFileStreamPath(filename).lastModified();
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    String line;
                    // The flag is checked after each line is read, so a cancel stops at the next
                    // line and the text read so far is dropped below.
                    while ((line = reader.readLine()) != null && cancelMode != CancelMode.CANCEL) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                if (cancelMode == CancelMode.CANCEL) {
                    state = State.CANCELLED;
                    return;
                }
                // A malformed document, a missing tracks array or a track that is not an object
                // throws JSONException, caught below; state stays RUNNING and the finally block
                // turns it into FAILED.
                JSONObject json = new JSONObject(text.toString());
                Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));
                read.description = json.optString("description", null);
                read.image = json.optString("image", null);
                read.creator = json.optString("creator", null);
                read.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (cancelMode == CancelMode.CANCEL) {
                        state = State.CANCELLED;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                playlist = read;
                state = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Any exit that set neither DONE nor CANCELLED, including an IOException passed on
                // to the caller, ends as FAILED.
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, from the constructor or an earlier load. Android's JSONObject.put
         * drops a key whose value is null, so null fields are left out of the file and load's
         * optString gives null back.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("image", playlist.image);
                json.put("creator", playlist.creator);
                json.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("path", item.path);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name; state becomes DONE only
                // after the stream has closed without error.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                // Unlike load, a JSON error here reaches the caller as an IOException, and the
                // finally block still marks FAILED.
                throw new IOException(e);
            } finally {
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a copy of a playlist's id, name and metadata with one track per index of the
     * template arrays.
     */
    public static class PlaylistExpander {
        public String description;
        public String image;
        public String creator;
        public String category;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTemplates(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist expand() {
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.image = image;
            playlist.creator = creator;
            playlist.category = category;
            // withTemplates must come first; the count comes from files alone, so the other three
            // arrays must be at least as long. With three files, a cancel after the second track
            // stops the loop and the method returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            // DONE even after a cancel; isCancelled tells the two apart, and a cancel set after
            // the loop but before the return also yields null.
            state = State.DONE;
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }
}
