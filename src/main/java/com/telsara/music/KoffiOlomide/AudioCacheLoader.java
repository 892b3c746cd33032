/*
 * Each request runs on an IntentService worker, one at a time. A new map sized by
 * AudioCacheService.defaultCacheSize, with no delete listener, is filled from the private file. It
 * is registered only after a complete read. Every request ends in exactly one broadcast, whose
 * action tells the outcome.
 */
package com.telsara.music.KoffiOlomide;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService under
 * that name and answers with a local broadcast carrying FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
        String action = "com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.LOADED";
        try {
            // Reading goes through AudioCacheMap.put, so a file holding more items than the map's
            // size keeps only the newest ones. With a null listener, the files of the dropped ones
            // are deleted without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(openFileInput(filename));
            AudioCacheService.registerCache(filename, map);
        }
        catch (FileNotFoundException ex) {
            action = "com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException ex) {
            ex.printStackTrace();
            action = "com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telsara.music.KoffiOlomide.extra.FILENAME", filename);
        result.putExtra("com.telsara.music.KoffiOlomide.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
