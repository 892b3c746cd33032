/*
 * A mutable playlist model with two helpers that build one. PlaylistReader loads or stores it as a
 * JSON object in an app-private file. PlaylistExpander assembles it from parallel string arrays.
 * Both helpers keep a volatile state that another thread may set to CANCELLED, and their loops
 * check it between steps. The reader then keeps its result back, while the expander still builds
 * it. PlaylistManager drives both on its worker thread.
 */
package com.telsara.music.KoffiOlomide;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where playback stands in them.
 */
public class Playlist {
    /**
     * Immutable once built, so playlists made from one another can share Track objects.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String title;
    public int currentIndex;
    public boolean shuffle;
    public boolean repeat;
    /**
     * The playback position in the current track, in milliseconds.
     */
    public long position;
    /**
     * A final list, filled in place by the reader, the expander and the copying constructor.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that the reader has read.
     */
    public Playlist(PlaylistReader reader, Context context, byte flags) {
        // Needs a reader whose read reached DONE or that was given a playlist, since
        // reader.playlist is dereferenced. The tracks go into this object's own list, but the
        // Track objects are shared.
        this(reader.playlist.id, reader.playlist.title);
        currentIndex = reader.playlist.currentIndex;
        shuffle = reader.playlist.shuffle;
        repeat = reader.playlist.repeat;
        position = reader.playlist.position;
        tracks.addAll(reader.playlist.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, an app's private file, as JSON with the time it was
     * written.
     */
    public static class PlaylistReader {
        public enum ReaderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so a cancel set from another thread is seen by the loops in read.
         */
        public volatile ReaderState state = ReaderState.PENDING;
        /**
         * When the playlist was written, in milliseconds.
         */
        public long timestamp;
        /**
         * Null for a reader made with no argument until a read succeeds; write needs it set.
         */
        private Playlist playlist;

        public PlaylistReader() {
        }

        public PlaylistReader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == ReaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; ends FAILED on content it can't
         * parse, and stops when the state turns CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            state = ReaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each chunk. The text read so far is still parsed,
                // and either the parse error or the checks below keep the state CANCELLED.
                for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Every key is required: a missing one, even timestamp at the end, throws
                // JSONException and nothing is published.
                Playlist result = new Playlist(json.getString("id"), json.getString("title"));
                result.currentIndex = json.getInt("currentIndex");
                result.shuffle = json.getBoolean("shuffle");
                result.repeat = json.getBoolean("repeat");
                result.position = json.getLong("position");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; (i < tracks.length()) && !isCancelled(); ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                // timestamp, playlist and DONE are set together, so a cancel at any earlier point
                // leaves the previous playlist and timestamp as they were.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = result;
                    state = ReaderState.DONE;
                }
            }
            catch (JSONException ex) {
                if (!isCancelled()) {
                    state = ReaderState.FAILED;
                }
            }
        }

        /**
         * Writes the playlist and the current time.
         */
        public void write(Context context, String filename) throws IOException {
            state = ReaderState.RUNNING;
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // Taken once, both kept in the field and written to the file, so the two match.
                timestamp = System.currentTimeMillis();
                // These keys must match what read expects. A null string is left out by
                // JSONObject.put, and read then fails on that missing key.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("currentIndex", playlist.currentIndex).put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat).put("position", playlist.position)
                        .put("timestamp", timestamp).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                // Write never checks for a cancel, so once started it runs to the end.
                state = ReaderState.DONE;
            }
            catch (JSONException ex) {
                state = ReaderState.FAILED;
                throw new IOException(ex);
            }
            finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist from arrays of track fields, keeping the id, title and playback state
     * that it is given.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile so cancel from another thread stops addItems between tracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public int currentIndex;
        public boolean shuffle;
        public boolean repeat;
        public long position;
        /**
         * Created once; addItems appends to it and build returns this same object every time.
         */
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * The arrays are of one length: track i is files[i], titles[i], descriptions[i] and
         * trackTypes[i].
         */
        public PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // The bound is files.length, so a shorter one of the other arrays throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; (i < files.length) && !isCancelled(); ++i) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Built even when cancelled; the caller checks isCancelled afterwards.
         */
        public Playlist build() {
            // The playback fields are copied at build time, so they must be set on the expander
            // first.
            playlist.currentIndex = currentIndex;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.position = position;
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
