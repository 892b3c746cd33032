/*
 * Runs downloads end to end against an HttpServer on a free local port. DOWNLOAD, DELETE and cache
 * selection intents go to AudioCacheService through onStartCommand, and each FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater it starts is run by Broadcasts.runNext.
 * Assertions cover the downloaded bytes, item states and paths, and the order of STATUS_CHANGE
 * broadcasts. They also cover the progress notification and foreground state, the autoplay
 * PendingIntent and the cache files written to private storage.
 */
package com.telsara.music.KoffiOlomide;

import static com.telsara.music.KoffiOlomide.AudioCacheServiceTest.ACTION;
import static com.telsara.music.KoffiOlomide.AudioCacheServiceTest.BROADCAST;
import static com.telsara.music.KoffiOlomide.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for each test in setUp and stopped in tearDown.
     */
    private HttpServer server;

    /**
     * Serves /tracks/NAME as audio of 20000 bytes of NAME's first letter, /page.html as text/html,
     * anything else as 404.
     */
    @Before
    public void setUp() throws Exception {
        Broadcasts.reset();
        // Port 0 lets the system choose a free port, read back in url(); a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // substring(8) drops "/tracks/", so "/tracks/one.mp3" yields 20000 bytes of 'o'; every
            // other path, even a 404, gets the HTML body.
            byte[] body = path.startsWith("/tracks/") ? audio(path.substring(8)) : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/tracks/") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Status 200 goes only to track paths and /page.html; /missing.mp3 gets 404.
            exchange.sendResponseHeaders(path.startsWith("/tracks/") || path.equals("/page.html") ? 200 : 404,
                    body.length);
            // Closing the response body completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] audio(String name) {
        byte[] bytes = new byte[20000];
        // Filling with the name's first letter makes each file's content tell which URL it came
        // from, checked with assertArrayEquals.
        java.util.Arrays.fill(bytes, (byte) name.charAt(0));
        return bytes;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String fromUri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", fromUri);
    }

    /**
     * A DOWNLOAD whose AUTOPLAY_INTENT broadcasts "test.PLAY".
     */
    private Intent downloadAndPlay(String fromUri) {
        // The test later finds "test.PLAY" among the application's sent broadcasts, which shows
        // the autoplay intent fired.
        return download(fromUri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * A service whose current cache is the new cache NAME.
     */
    private static AudioCacheService serviceOn(String name) throws Exception {
        AudioCacheService service = AudioCacheServiceTest.create();
        // Selecting a cache starts an AudioCacheLoader, which must be run before the service is
        // used.
        service.selectCache(name, false);
        Broadcasts.runNext(AudioCacheLoader.class);
        return service;
    }

    /**
     * The key of the track NAME, downloaded by the service.
     */
    private String downloaded(AudioCacheService service, String name) throws Exception {
        String key = url("/tracks/" + name);
        // One FileDownloader run is expected to fetch the track completely.
        service.onStartCommand(download(key), 0, 1);
        Broadcasts.runNext(FileDownloader.class);
        return key;
    }

    private static List<String> statuses(Broadcasts broadcasts, String key) {
        List<String> result = new ArrayList<>();
        // Keeps only this key's statuses, in the order they were received.
        for (Intent intent : broadcasts.received) {
            if (key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                result.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return result;
    }

    @Test
    public void downloadsTwoTracksIntoTheMusicFolder() throws Exception {
        Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED");
        Broadcasts statuses = Broadcasts.listen(BROADCAST + "STATUS_CHANGE");
        AudioCacheService service = serviceOn("downloads.cache");
        String one = url("/tracks/one.mp3");
        String two = url("/tracks/two.mp3");

        // Two downloads are queued, and each is expected to start its own FileDownloader; only the
        // first is run before the notification check.
        service.onStartCommand(downloadAndPlay(one), 0, 1);
        service.onStartCommand(download(two), 0, 2);
        Broadcasts.runNext(FileDownloader.class);

        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // While the first download runs, the progress notification names one.mp3 and the service
        // is still in the foreground.
        assertEquals("one.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        Broadcasts.runNext(FileDownloader.class);

        for (String key : new String[] {one, two}) {
            // The file is expected in the cache directory under the URL's last segment.
            File file = new File(service.getCacheDirectory(), key.substring(key.lastIndexOf('/') + 1));
            assertArrayEquals(audio(file.getName()), Files.readAllBytes(file.toPath()));
            assertTrue(service.isItemCached(key));
            assertEquals(file.getAbsolutePath(), service.getItemPath(key));
            // Each key must go QUEUED, DOWNLOADING, DOWNLOADED, in that order.
            assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(statuses, key));
        }
        Intent downloading = broadcasts.received.get(0);
        assertEquals(BROADCAST + "DOWNLOADING", downloading.getAction());
        assertEquals(one, downloading.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(two), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Exactly one app broadcast, the autoplay of one; two was queued without AUTOPLAY.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // The foreground state is expected to end once the queue is empty, and a save of
        // downloads.cache to follow.
        assertTrue(shadowOf(service).isForegroundStopped());
        Broadcasts.runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("downloads.cache").exists());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgain() throws Exception {
        Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "ALREADY_IN_CACHE");
        AudioCacheService service = AudioCacheServiceTest.create();
        String key = downloaded(service, "cached.mp3");

        // A second DOWNLOAD of a cached key answers ALREADY_IN_CACHE with the stored path and
        // starts no downloader.
        service.onStartCommand(download(key), 0, 2);

        assertEquals(service.getItemPath(key),
                broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMissingTrackOrAPageIsAnError() throws Exception {
        AudioCacheService service = AudioCacheServiceTest.create();
        for (String key : new String[] {url("/missing.mp3"), url("/page.html")}) {
            Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "ERROR");
            service.onStartCommand(download(key), 0, 1);
            Broadcasts.runNext(FileDownloader.class);

            String message = broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE");
            // The error text comes in the FILE extra: a 404 status for the missing track, the
            // content type for the HTML page.
            assertTrue(message, message.contains(key.endsWith("html") ? "text/html" : "404"));
            assertEquals(CacheItem.State.ERROR, service.getItem(key).state);
            // No partial file is left at the item's path.
            assertFalse(new File(service.getItemPath(key)).exists());
        }
        // An empty URI is refused with false and starts no service.
        assertFalse(service.download("", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesADownloadedTrack() throws Exception {
        Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "DELETED");
        AudioCacheService service = AudioCacheServiceTest.create();
        String key = downloaded(service, "deleted.mp3");
        String path = service.getItemPath(key);

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key), 0, 2);
        // The second DELETE names a key never downloaded; only one DELETED broadcast is expected
        // in all.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url("/other.mp3")), 0, 3);

        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(key));
        assertFalse(service.isItemLoaded(url("/other.mp3")));
        assertEquals(1, broadcasts.received.size());
    }

    @Test
    public void aDownloadForAnotherCacheIsWrittenToItsFile() throws Exception {
        Broadcasts broadcasts = Broadcasts.listen(BROADCAST + "DOWNLOADED");
        AudioCacheService service = serviceOn("first.cache");
        String key = url("/tracks/elsewhere.mp3");
        service.onStartCommand(downloadAndPlay(key), 0, 1);
        // Switching to second.cache before the downloader runs makes the finished item belong to a
        // cache that is no longer current.
        service.selectCache("second.cache", false);

        Broadcasts.runNext(FileDownloader.class);
        Broadcasts.runNext(AudioCacheLoader.class);
        // The newly loaded second.cache does not hold the key, so the result is expected to go to
        // an AudioCacheUpdater instead.
        assertFalse(service.isItemLoaded(key));
        Broadcasts.runNext(AudioCacheUpdater.class);

        assertEquals(key, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Reading first.cache back into a new map with 10 as its first argument shows the updater
        // wrote the item as DOWNLOADED with its path.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(app.openFileInput("first.cache"));
        assertTrue(first.isCached(key));
        assertEquals(CacheItem.State.DOWNLOADED, first.getItem(key).state);
        assertEquals(new File(service.getCacheDirectory(), "elsewhere.mp3").getAbsolutePath(), first.getPath(key));
    }
}
