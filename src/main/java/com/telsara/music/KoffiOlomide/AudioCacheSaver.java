/*
 * Runs in the foreground on an IntentService worker. It looks the map up through
 * AudioCacheService.getCache by file name and writes it whole over the private file of that name.
 * A name with no registered map leaves the file untouched and ends in the ERROR broadcast.
 * AudioCacheUpdater shares writeCache and startForegroundNotification.
 */
package com.telsara.music.KoffiOlomide;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of that
 * name, and answers with a local broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the helpers go to the foreground on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static void startForegroundNotification(Service service) {
        // The notification id is fixed, so the saver and the updater use the same notification
        // slot.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }

    static boolean writeCache(Context context, String filename, AudioCacheMap map) {
        try {
            // MODE_PRIVATE replaces an existing file's content. map.write closes the stream on
            // every path, and a failure to open also lands in the catch, as FileNotFoundException
            // is an IOException.
            map.write(context.openFileOutput(filename, Context.MODE_PRIVATE));
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForegroundNotification(this);

        String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // write holds the map's lock while it runs, so changes from the service wait until the
        // file is written.
        boolean saved = (map != null) && writeCache(this, filename, map);

        Intent result = new Intent(saved ? "com.telsara.music.KoffiOlomide.AudioCacheSaver.broadcast.SAVED"
                : "com.telsara.music.KoffiOlomide.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telsara.music.KoffiOlomide.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
