/*
 * Drives AudioCacheService under Robolectric by calling onStartCommand, onBind and its public
 * methods directly. Each helper service it starts, AudioCacheSaver or AudioCacheLoader, is then
 * run with Broadcasts.runNext, and the test checks the local broadcasts, files and preferences
 * left behind. Cache files pass between services through registerCache and the app's private
 * files, so a test saves with one instance, destroys it, and loads or merges into a second.
 * Broadcasts.reset runs first so receivers from earlier tests see nothing.
 */
package com.telsara.music.KoffiOlomide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that action, broadcast and extra names are appended to, as in ACTION +
     * "SAVE_CACHE"; FileDownloaderTest imports them statically.
     */
    static final String ACTION = "com.telsara.music.KoffiOlomide.AudioCache.action.";
    static final String BROADCAST = "com.telsara.music.KoffiOlomide.AudioCache.broadcast.";
    static final String EXTRA = "com.telsara.music.KoffiOlomide.extra.";
    private static final String A = "http://127.0.0.1/tracks/a.mp3";
    private static final String B = "http://127.0.0.1/tracks/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Broadcasts.reset();
    }

    /**
     * Only create() is run, so tests feed intents through onStartCommand themselves rather than
     * through a started lifecycle.
     */
    static AudioCacheService create() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * A SAVE_CACHE request is expected to start an AudioCacheSaver, which runNext then runs on
     * this thread so the file exists on return; start id 1.
     */
    private void save(AudioCacheService service, String name) throws Exception {
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", name), 0, 1);
        Broadcasts.runNext(AudioCacheSaver.class);
    }

    @Test
    public void saveWritesTheCacheOnlyWhenAskedOrChanged() throws Exception {
        Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "SAVED");
        AudioCacheService service = create();
        service.setItemPinned(A, true);
        service.setItemState(A, CacheItem.State.READY);

        save(service, "save.cache");

        assertEquals("save.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("save.cache").exists());
        // Nothing changed since the last save, so ONLY_IF_CHANGED must start no saver at all.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectLoadsASavedCacheAndKeepsNewerItems() throws Exception {
        AudioCacheService first = create();
        first.setItemPinned(A, true);
        first.cacheMap.setPath(A, "/music/a.mp3");
        save(first, "select.cache");
        first.onDestroy();
        // Registers the name with a null map; selectCache below is then expected to start an
        // AudioCacheLoader that reads the saved file.
        AudioCacheService.registerCache("select.cache", null);
        Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "LOADED", BROADCAST + "ERROR");

        AudioCacheService service = create();
        service.selectCache("select.cache", false);
        // B is set after selection but before the loader runs; the check on B's state below shows
        // the load keeps it instead of overwriting it.
        service.setItemState(B, CacheItem.State.QUEUED);
        Broadcasts.runNext(AudioCacheLoader.class);

        assertEquals("select.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/a.mp3", service.getItemPath(A));
        assertEquals("a.mp3", service.getItemName(A));
        assertTrue(service.isItemCached(A));
        assertEquals(CacheItem.State.QUEUED, service.getItem(B).state);

        // A file that was never saved must end in an ERROR broadcast, not LOADED.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.cache"), 0, 2);
        Broadcasts.runNext(AudioCacheLoader.class);
        assertNotNull(broadcasts.await(BROADCAST + "ERROR"));
    }

    @Test
    public void mergeFoldsAnOldFileIntoTheCurrentCache() throws Exception {
        AudioCacheService old = create();
        old.setItemPinned(A, true);
        save(old, "old.cache");
        old.onDestroy();
        AudioCacheService.registerCache("old.cache", null);
        Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "LOADED");
        AudioCacheService service = create();
        service.setItemState(B, CacheItem.State.READY);

        // The loader is started directly with MERGE_AND_DELETE rather than through the service,
        // folding old.cache into the service's current map.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Broadcasts.runNext(AudioCacheLoader.class);

        assertEquals("old.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(A));
        assertTrue(service.isItemLoaded(B));
        // A merge is expected to record notfound_old.cache as true in the service's preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.cache", false));
        // The old file may be removed after LOADED is sent, so this polls up to 500 times 10 ms,
        // about five seconds.
        for (int i = 0; i < 500 && app.getFileStreamPath("old.cache").exists(); ++i) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void boundClientWorksTheMap() throws Exception {
        Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "STATUS_CHANGE");
        AudioCacheService service = create();
        AudioCacheController controller =
                ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();

        // Sets the item's index to 3 together with its state; the assertions read both back from
        // getItem.
        controller.setItemStateAt(A, 3, CacheItem.State.DOWNLOADING);
        controller.setItemPinned(A, true);
        controller.setItemProgress(A, 50);

        Intent status = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("DOWNLOADING", status.getStringExtra(EXTRA + "STATUS"));
        assertEquals(A, status.getStringExtra(EXTRA + "FILE"));
        CacheItem item = controller.getItem(A);
        assertEquals(3, item.index);
        assertEquals(50, item.progress);
        // A pinned item that is still downloading is expected to count as both cached and loaded,
        // while B, never touched, has no path.
        assertTrue(controller.isItemCached(A));
        assertTrue(controller.isItemLoaded(A));
        assertFalse(controller.isItemLoaded(B));
        assertNull(controller.getItemPath(B));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                controller.getCacheDirectory());
    }

    @Test
    public void aFullMapDropsItsFirstItemAndDeletesItsFile() throws Exception {
        File file = new File(app.getFilesDir(), "a.mp3");
        assertTrue(file.createNewFile());
        // A map built with 1 as its first argument, holding one item whose path is a real file.
        AudioCacheMap small = new AudioCacheMap(1, null);
        small.setPath(A, file.getAbsolutePath());
        AudioCacheService.registerCache("room.cache", small);
        Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "DELETED");
        AudioCacheService service = create();
        service.selectCache("room.cache", false);

        // Adding B to the full map is expected to evict A, delete its file and send DELETED with
        // both the URI and the path.
        service.setItemState(B, CacheItem.State.READY);

        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals(A, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemLoaded(A));
    }
}
