/*
 * Exercises the PlaylistManager service under Robolectric by passing intents straight to
 * onHandleIntent, then checking the broadcast each one ends with, the shared current playlist and
 * the status read back through a context. Each test starts from setUp, which clears recorded
 * broadcasts and installs a two-track playlist with a non-default place, so a reload or expand can
 * be checked for keeping that place. Save, load, expand and cancel are covered, including the
 * failure statuses carried in EXTRA_STATUS.
 */
package com.telsara.music.KoffiOlomide;

import static com.telsara.music.KoffiOlomide.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlaylistManager service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Reset before listening, so state from an earlier test does not carry into this test's
        // recordings.
        Broadcasts.reset();
        broadcasts = Broadcasts.listen(BROADCAST_LOADED, BROADCAST_NOT_LOADED, BROADCAST_SAVED,
                BROADCAST_EXPANDED, BROADCAST_ERROR);
        service = Robolectric.buildService(PlaylistManager.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Morning mix");
        // Every place field is moved away from its default, so assertSamePlace can tell a kept
        // place from a freshly built one.
        expander.currentIndex = 1;
        expander.shuffle = true;
        expander.repeat = true;
        expander.position = 4200;
        setCurrentPlaylist(expander.addItems(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio", "audio"}).build());
    }

    /**
     * The last broadcast that handling the intent sent.
     */
    private Intent handle(Intent intent) {
        // Cleared first, so the returned intent and the received list belong to this call only; if
        // handling sends no broadcast, get(-1) throws.
        broadcasts.received.clear();
        service.onHandleIntent(intent);
        // Broadcasts arrive on the main looper, so it is drained before reading what was received.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.received.get(broadcasts.received.size() - 1);
    }

    private static Intent save(String filename) {
        return new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, filename);
    }

    private static Intent expand() {
        return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Compares identity and place but not tracks, because expand replaces the tracks and is
     * expected to keep the rest.
     */
    private static void assertSamePlace(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.currentIndex, actual.currentIndex);
        assertEquals(expected.shuffle, actual.shuffle);
        assertEquals(expected.repeat, actual.repeat);
        assertEquals(expected.position, actual.position);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        assertEquals(BROADCAST_SAVED, handle(save("saved.playlist")).getAction());
        assertEquals(LoadStatus.SAVED, getStatus(app));
        assertTrue(app.getFileStreamPath("saved.playlist").exists());

        // An empty filename and a missing current playlist fail the same way, and the reason is
        // carried in EXTRA_STATUS.
        assertEquals("ERROR_SAVING", handle(save("")).getStringExtra(EXTRA_STATUS));
        setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", handle(save("none.playlist")).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() throws Exception {
        Playlist saved = getCurrentPlaylist();
        handle(save("load.playlist"));
        setCurrentPlaylist(null);

        Intent loaded = handle(createLoadIntent(app, "load.playlist"));

        assertEquals(BROADCAST_LOADED, loaded.getAction());
        assertEquals("load.playlist", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = getCurrentPlaylist();
        assertSamePlace(saved, playlist);
        assertEquals(2, playlist.tracks.size());
        Playlist.Track track = playlist.tracks.get(1);
        assertEquals("b.mp3 B second audio", track.file + " " + track.title + " " + track.description + " " + track.trackType);
        // Loading hands this same instance to AudioService, so assertSame checks the object itself
        // and not an equal copy.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadThatFindsNothingUsableSaysWhy() throws Exception {
        handle(save("old.playlist"));
        // Makes the file older than the 1 ms maximum age passed below. For example, a file written
        // at t and loaded at t+5 has age 5, which is over 1, so the load reports STALE.
        Thread.sleep(5);
        Intent stale = handle(createLoadIntent(app, "old.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(BROADCAST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));

        assertEquals("NOT_FOUND", handle(createLoadIntent(app, "missing.playlist")).getStringExtra(EXTRA_STATUS));
        Intent empty = handle(createLoadIntent(app, ""));
        assertEquals(BROADCAST_ERROR, empty.getAction());
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA_STATUS));
        // None of the failed loads replaced the playlist installed in setUp.
        assertEquals("mix", getCurrentPlaylist().id);
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromTheArrays() throws Exception {
        Playlist before = getCurrentPlaylist();

        // With save-after-expanding set, the last broadcast is SAVED and the EXPANDED broadcast
        // comes first in received.
        assertEquals(BROADCAST_SAVED, handle(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.playlist")).getAction());

        assertEquals(BROADCAST_EXPANDED, broadcasts.received.get(0).getAction());
        assertEquals("mix", broadcasts.received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertSamePlace(before, playlist);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).file);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1], playlist.tracks.get(1).title);
        assertTrue(app.getFileStreamPath("expanded.playlist").exists());

        setCurrentPlaylist(null);
        // Expanding fills an existing playlist, so with none set it reports ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", handle(expand()).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelDiscardsQueuedWork() throws Exception {
        Playlist before = getCurrentPlaylist();
        handle(save("cancel.playlist"));
        // Cancel goes through onStartCommand rather than handle, and it affects the work handled
        // after it.
        service.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);

        assertEquals("CANCELLED_LOADING", handle(createLoadIntent(app, "cancel.playlist")).getStringExtra(EXTRA_STATUS));
        Intent expanded = handle(expand());
        assertEquals("CANCELLED_EXPANDING", expanded.getStringExtra(EXTRA_STATUS));
        // The expand call cleared received, so a size of one means the cancelled expansion sent
        // only its status broadcast, with no EXPANDED or SAVED.
        assertEquals(1, broadcasts.received.size());
        assertSame(before, getCurrentPlaylist());
    }

    @Test
    public void statusIsReadFromAnotherContext() throws Exception {
        // A wrapper stands in for a different context, showing that the status is read from state
        // both contexts share.
        ContextWrapper other = new ContextWrapper(app);
        handle(save("status.playlist"));
        assertEquals(LoadStatus.SAVED, getStatus(other));
        assertFalse(isSavingOrExpanding(other));

        OutputStream out = app.openFileOutput("broken.playlist", Context.MODE_PRIVATE);
        // Writes JSON that stops after the first key, so parsing fails during the load.
        out.write("{\"id\": ".getBytes());
        out.close();
        Intent broken = handle(createLoadIntent(app, "broken.playlist"));
        assertEquals(BROADCAST_NOT_LOADED, broken.getAction());
        // After the failed parse, the recorded status still counts as loading and not as
        // expanding.
        assertTrue(isLoading(other));
        assertFalse(isExpanding(other));
    }
}
