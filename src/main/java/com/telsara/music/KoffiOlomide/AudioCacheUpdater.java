/*
 * Handles only SET_DOWNLOADED, in the foreground on an IntentService worker. A map from
 * AudioCacheService.getCache is updated directly. Otherwise a map is read from the file, or
 * started empty, then updated and dropped after writing. One broadcast reports whether the file
 * was written.
 */
package com.telsara.music.KoffiOlomide;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the cache AUDIO_CACHE_FILENAME, which is not the current cache:
 * its registered map, else its private file (a new map when there is none), and writes the file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.telsara.music.KoffiOlomide.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForegroundNotification(this);

        String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.KEY");
        String path = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.PATH");
        boolean saved = false;
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            // A map built here has no listeners, so the setters below notify nobody and evictions
            // report nothing.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.read(openFileInput(filename));
                }
                catch (FileNotFoundException ex) {
                    // A new cache file.
                }
            }
            map.setCached(key, true);
            map.setPath(key, path);
            // State is set last, so a listener on a registered map already sees the cached flag
            // and the path.
            map.setState(key, CacheItem.State.DOWNLOADED);
            saved = AudioCacheSaver.writeCache(this, filename, map);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        Intent result = new Intent(saved ? "com.telsara.music.KoffiOlomide.AudioCacheUpdater.broadcast.SAVED"
                : "com.telsara.music.KoffiOlomide.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as received.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
