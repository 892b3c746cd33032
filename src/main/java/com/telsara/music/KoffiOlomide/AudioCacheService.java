/*
 * Runs as an Android service that keeps a map of audio items keyed by source URI, starts downloads
 * into a cache folder, and persists the map by handing named cache files to separate loader, saver
 * and updater services. Requests arrive through onStartCommand or through direct calls such as
 * download and deleteItem. Results come back as local broadcasts that four inner receivers turn
 * into item state changes and into this service's own AudioCache broadcasts; the receivers are
 * registered in onCreate and unregistered in onDestroy. A counter of active downloads and a set of
 * pending keys track foreground work, and when the counter falls to zero the current map is saved
 * if it changed since the last successful save. One save and one load are tracked at a time
 * through savingFileName and loadingFileName, and a name held in pendingLoadName is loaded once a
 * save result arrives.
 */
package com.telsara.music.KoffiOlomide;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController, whose CacheStatusListener type serves both the callback
 * attached to each adopted map and the optional outside listener.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * with no entry. The name check comes first because ConcurrentHashMap.get throws on a null
     * key.
     */
    public static AudioCacheMap getCache(String name) {
        AudioCacheMap result = null;

        if (name != null && name.length() > 0) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(name);
            }
        }

        return result;
    }
    /**
     * Static, so it is shared by every instance in the process and outlives any single service
     * instance. It is created lazily by registerCache and stays null until the first registration
     * with a non-empty name. ConcurrentHashMap rejects null keys and values, which is why
     * registerCache checks the name and sends a null map to remove instead of put.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Stores map under name, or removes the entry when map is null, so passing null unregisters
     * that name. A later call with the same name replaces the earlier map. Null or empty names are
     * ignored.
     */
    public static void registerCache(String name, AudioCacheMap map) {
        if ((name != null) && (name.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(name, map);
                }
                else {
                    cacheRegistry.remove(name);
                }
            }
        }
    }
    /**
     * Writes a true flag into this service's private preferences file under the key notfound_
     * followed by the name; for example, name cache1 gives notfound_cache1. The apply call updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String name) {
        if ((name != null) && (name.length() > 0)) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the cache that cacheMap belongs to, and empty until selectCache runs. The receivers
     * compare incoming filenames with it to decide whether a result concerns the current cache.
     * download() also tags each request with it so the result can be routed back.
     */
    String currentCacheName = "";

    public AudioCacheService() {
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache other than the current one. Each SAVED, CANCELLED or ERROR
     * result whose key is in pendingDownloads removes the key from the set and lowers
     * activeDownloads. When the count reaches zero, the service saves and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved update is always reported as downloaded, whether or not the key is pending;
            // only the set and counter handling depend on isPendingDownload.
            if ("com.telsara.music.KoffiOlomide.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String origKey = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.KEY");
                if ((origKey != null) && (origKey.length() > 0)) {
                    String origDest = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.PATH");

                    boolean autoplay =
                            intent.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.AUTOPLAY", false);
                    // Autoplay sends the caller's PendingIntent here. A cancelled PendingIntent is
                    // ignored so that the bookkeeping below still runs.
                    if (autoplay) {
                        PendingIntent pintent = intent.getParcelableExtra("com.telsara.music.KoffiOlomide.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Do nothing.
                            }
                        }
                    }

                    if (isPendingDownload(origKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(origKey);
                            // The set is dropped once it is empty, so isPendingDownload and
                            // addPendingDownload see the same null state the service starts with.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(origKey, origDest);

                        // Clamped at zero so surplus results cannot push the counter negative and
                        // hold off a later stop. Example: with the counter at 1, this result makes
                        // it 0, so the current map is saved if it changed and the foreground
                        // notification is removed.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(origKey, origDest);
                    }
                }
            }
            else if ("com.telsara.music.KoffiOlomide.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String origKey = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.KEY");
                if ((origKey != null) && (origKey.length() > 0)) {
                    if (isPendingDownload(origKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(origKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.telsara.music.KoffiOlomide.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String origKey = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.KEY");
                if ((origKey != null) && (origKey.length() > 0)) {
                    if (isPendingDownload(origKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(origKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. A result counts only when its filename equals
     * savingFileName, so results for any other name, including a save replaced by a later one, are
     * ignored. Every matching result clears savingFileName, which lets startSaver accept that name
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsara.music.KoffiOlomide.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // Only a successful save advances lastSaveTime. After a cancelled or failed
                    // save, hasUnsavedChanges stays true and the next saveCurrentCache tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    // Cleared before the pending load starts, so the save slot is already free
                    // when loadCache runs.
                    savingFileName = "";

                    // Load any pending cache.
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.telsara.music.KoffiOlomide.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Load any pending cache.
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.telsara.music.KoffiOlomide.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // This error broadcast carries an empty FILE extra, so listeners cannot tell
                    // from it which file failed.
                    broadcastError();
                    savingFileName = "";

                    // Load any pending cache.
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE, the loaded file is folded into the current
     * cache and then removed. Otherwise only a load of currentCacheName becomes the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED with MERGE_AND_DELETE folds a separately loaded file into the current map.
            // Without that flag, the result either completes a load of the current cache or just
            // finishes a tracked load under another name.
            if ("com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // The filename check repeated inside this branch also keeps the current
                        // cache file from being merged into itself and then deleted.
                        if ((filename != null) && (filename.length() > 0) &&
                                (!filename.equals(currentCacheName))) {
                            // The map under filename must already be registered. If it is not, the
                            // result is dropped without any broadcast and loadingFileName is left
                            // as it is.
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                map.deleteListener = cacheListener;
                                map.statusListener = mapListener;
                                // merge is called on the loaded map with the old current map as
                                // its argument, and the loaded map then takes its place, so after
                                // this step the loaded instance is current. The instance check
                                // avoids merging a map into itself.
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;

                                // Register new cache as current cache.
                                registerCache(currentCacheName, cacheMap);

                                // Remove cache file.
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the merged file is looked for
                                // and removed.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Deletion runs in the background and its result is ignored.
                                    // The notfound flag below is written whether or not the delete
                                    // succeeds.
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(
                                            new AsyncFileDeleter.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            });
                                    deleter.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                // The merged file's own registry entry is removed, so a later
                                // getCache of that name returns null instead of the map that is
                                // now current under currentCacheName.
                                if ((filename != null) && (filename.length() > 0) &&
                                        (cacheRegistry != null)) {
                                    cacheRegistry.remove(filename);
                                }

                                // Stamping a change makes hasUnsavedChanges true, so the merged
                                // contents are saved the next time saveCurrentCache runs.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A load result for any other name stays registered under its name and is
                        // only reported. selectCache with true merges the previous map into the
                        // registered one, unless it is the same instance.
                        if (filename.equals(currentCacheName)) {
                            selectCache(filename, true);

                            // selectCache calls loadCache, which clears a matching
                            // pendingLoadName, only when no map is registered under the name, so
                            // the clear is repeated here for the registered case.
                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                        else if (filename.equals(loadingFileName)) {
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // During a merge, a missing file is only recorded with markNotFound and reported
                // to no one. For the tracked plain load, a missing file is reported as an error.
                String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without a trace; the notfound flag is set only
                // for a missing file, not for other errors.
                if (!merge && ((filename != null) && (filename.equals(loadingFileName)))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from FileDownloader. Results for the current cache, or for keys cacheMap has
     * loaded, update the item state, the pending set and the counter. A finished download under
     * another cache name is also forwarded to AudioCacheUpdater with a SET_DOWNLOADED action that
     * carries the cache name, key and path.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The result is tied to the current cache through the cache name download() put in the
            // request. A result tagged with an older name, for example after selectCache switched
            // caches, leaves isCurrentCache false.
            boolean isCurrentCache = false;
            String cacheFilename = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.AUDIO_CACHE_FILENAME");
            if ((cacheFilename != null) && cacheFilename.equals(currentCacheName)) {
                isCurrentCache = true;
            }

            if ("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String origKey = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI");
                if ((origKey != null) && (origKey.length() > 0)) {
                    // isLoaded lets through results for a key the current map holds even when the
                    // download was started under another cache name. The key is marked pending
                    // here too; if it is already in the set, nothing changes.
                    if (isCurrentCache || cacheMap.isLoaded(origKey)) {
                        String origDest = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH");

                        cacheMap.setState(origKey, CacheItem.State.DOWNLOADING);

                        addPendingDownload(origKey);

                        broadcastDownloading(origKey, origDest);
                    }
                }
            }

            // Checked with if rather than else if, which has the same effect because the action
            // can match only one of the strings.
            if ("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String origKey = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI");
                if ((origKey != null) && (origKey.length() > 0)) {
                    if (isCurrentCache || cacheMap.isLoaded(origKey)) {
                        String origDest = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH");

                        cacheMap.setCached(origKey, true);
                        cacheMap.setState(origKey, CacheItem.State.DOWNLOADED);

                        boolean autoplay =
                                intent.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pintent = intent.getParcelableExtra("com.telsara.music.KoffiOlomide.extra.AUTOPLAY_INTENT");
                            if (pintent != null) {
                                try {
                                    pintent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Do nothing.
                                }
                            }
                        }

                        // Read before the key leaves pendingDownloads below, since removal would
                        // make isPendingDownload false. The key is removed from the set in either
                        // case, but the counter is lowered only for the current cache or for a key
                        // that was pending.
                        boolean manageDownload = (isCurrentCache || isPendingDownload(origKey));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(origKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(origKey, origDest);
                        if (manageDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above ran for a key the current map holds, so a
                    // download under another cache name both updates this map and goes to the
                    // updater.
                    if (!isCurrentCache) {
                        String destPath = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH");

                        if ((cacheFilename != null) && (!cacheFilename.isEmpty()) &&
                                (origKey != null) && (!origKey.isEmpty()) &&
                                (destPath != null) && (!destPath.isEmpty())) {
                            Intent req = new Intent("com.telsara.music.KoffiOlomide.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader result, including AUTOPLAY
                                // and AUTOPLAY_INTENT, then adds the cache name along with the key
                                // and path under KEY and PATH, the names AudioCacheUpdaterReceiver
                                // reads from the updater's results.
                                req.putExtras(intent.getExtras());
                            }
                            req.putExtra("com.telsara.music.KoffiOlomide.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            req.putExtra("com.telsara.music.KoffiOlomide.extra.KEY", origKey);
                            req.putExtra("com.telsara.music.KoffiOlomide.extra.PATH", destPath);

                            // startForegroundService is used to start another service from this
                            // one; on Android O and later, a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, req);
                        }
                    }
                }
            }
            else if ("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String origKey = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI");
                if ((origKey != null) && (origKey.length() > 0)) {
                    // Progress only refreshes the notification; it changes no item state, pending
                    // set or counter.
                    if (isCurrentCache || cacheMap.isLoaded(origKey)) {
                        long completed =
                                intent.getLongExtra("com.telsara.music.KoffiOlomide.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.telsara.music.KoffiOlomide.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            // The text shown is the part after the last slash, or after the last
                            // backslash if there is no slash. Example: /data/cache/song.mp3 shows
                            // song.mp3, and a path with neither separator is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = path.substring(pos + 1);
                            } else {
                                fileName = path;
                            }
                        }

                        // The builder is shared, so the text and progress set here stay on it
                        // until they are overwritten; download() resets only the text. Notifying
                        // with the id passed to startForeground replaces the foreground
                        // notification in place.
                        Notification notification = getDownloadNotification().setContentText(fileName)
                                .setProgress((int) total, (int) completed, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String origKey = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI");
                if ((origKey != null) && (origKey.length() > 0)) {
                    if (isCurrentCache || cacheMap.isLoaded(origKey)) {
                        cacheMap.setState(origKey, CacheItem.State.CANCELLED);

                        // Cancellations and errors are not forwarded to the updater; they only
                        // release the pending key and the counter.
                        if (isCurrentCache || isPendingDownload(origKey)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(origKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.ERROR".equals(action)) {
                String origKey = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI");
                if ((origKey != null) && (origKey.length() > 0)) {
                    if (isCurrentCache || cacheMap.isLoaded(origKey)) {
                        cacheMap.setState(origKey, CacheItem.State.ERROR);

                        String errorMessage =
                                intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.ERROR_MESSAGE");
                        // broadcastErrorMessage puts its text under a separate ERROR_MESSAGE
                        // extra, so listeners of the ERROR action find the message in different
                        // extras depending on which path sent it.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // The message is passed as the file extra.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.telsara.music.KoffiOlomide.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        if (isCurrentCache || isPendingDownload(origKey)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(origKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Declared above cacheMap because field initializers run in textual order and cacheMap's
     * initializer reads this field. It is also set on each registered map as it is adopted, so
     * delete results reported by the map become DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteResultListener cacheListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                // The failed path is formatted into the string resource as its argument.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as a fresh map with the default size. onCreate attaches mapListener, because that
     * field is declared below this one and is still null when this initializer runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);

    /**
     * Each status change reported by the current map stamps a change for the save check, is
     * broadcast, and is passed on to listener when one is set.
     */
    private AudioCacheController.CacheStatusListener mapListener = new AudioCacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Compared with lastSaveTime in hasUnsavedChanges. Both are wall-clock milliseconds that start
     * at zero, so a fresh service reports no unsaved changes until something stamps this.
     */
    private long lastChangeTime;

    /**
     * Set only when a save of the tracked savingFileName succeeds.
     */
    private long lastSaveTime;

    /**
     * Raised once per foreground start in download() and lowered by terminal download results,
     * which save on reaching zero, or by a request that started no download. Reaching zero
     * triggers stopForeground.
     */
    private int activeDownloads;

    /**
     * Each call raises the counter by one, even when the service is already in the foreground;
     * calling startForeground again with the same id just replaces the notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers the counter without saving, unlike the receivers' terminal paths; download() uses it
     * when a request starts no download.
     */
    private void stopForegroundNotification() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Built once and reused. The channel id has to match the channel onCreate creates on Android O
     * and later.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (downloadNotification == null) {
            downloadNotification = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotification;
    }

    private NotificationCompat.Builder downloadNotification;

    /**
     * Creates the set lazily; adding a key already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Keys of downloads in flight. It is null rather than empty when there are none, and every
     * remover sets it back to null when the last key goes.
     */
    private Set<String> pendingDownloads;

    /**
     * Saves only if something changed since the last successful save, and only under
     * currentCacheName; an empty name makes startSaver do nothing.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Skips a name that is already being saved, so a repeat request is dropped rather than queued.
     * It registers the map first because the request carries only the name. Example: saving B
     * while A is saving sets savingFileName to B, and A's result is then ignored by the saver
     * receiver.
     */
    private void startSaver(String name, AudioCacheMap map) {
        if ((name != null) && (name.length() > 0) && (map != null)) {
            if (!name.equals(savingFileName)) {
                Intent req = new Intent(this, AudioCacheSaver.class);
                registerCache(name, map);
                req.putExtra("com.telsara.music.KoffiOlomide.extra.FILENAME", name);
                savingFileName = name;
                ContextCompat.startForegroundService(this, req);
            }
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves the current map, under whatever name is given, whether or not that name is
     * currentCacheName.
     */
    final void saveCache(String name) {
        startSaver(name, cacheMap);
    }

    /**
     * Makes name the current cache. An unregistered name gets a new empty map, registered at once
     * and filled by a background load whose LOADED result arrives later. A registered name's map
     * is adopted directly, and both listeners are attached either way. The previous map stays
     * registered under its own name.
     */
    final void selectCache(String name, boolean mergeWithOld) {
        AudioCacheMap map = getCache(name);
        if (map == null) {
            // Create new cache.
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
            cacheMap.statusListener = mapListener;

            // Register the new cache under its name.
            registerCache(name, cacheMap);

            // Load new cache from storage.
            loadCache(name);
        }
        else {
            // Use existing cache.
            map.deleteListener = cacheListener;
            map.statusListener = mapListener;

            // Merge the items of the current cache into the existing one.
            if (mergeWithOld && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        // Set after the map switch in both branches, so the loader receiver's check against
        // currentCacheName matches as soon as this returns.
        currentCacheName = name;
    }

    /**
     * Starts AudioCacheLoader for name unless that name is already loading. Only one load is
     * tracked: starting B while A loads sets loadingFileName to B, so A's later result is then
     * handled only if A is the current cache.
     */
    final void loadCache(String name) {
        if ((name != null) && (name.length() > 0)) {
            if (!name.equals(loadingFileName)) {
                Intent req = new Intent(this, AudioCacheLoader.class);
                req.putExtra("com.telsara.music.KoffiOlomide.extra.FILENAME", name);

                loadingFileName = name;

                startService(req);

                if (name.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Name of the load in flight, or empty. It is set by loadCache and cleared by the loader
     * receiver, and it stays null until onCreate sets it to empty.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty. startSaver skips a name equal to it, and the saver
     * receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * A load to start once the tracked save ends; empty means none.
     */
    private String pendingLoadName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;

    /**
     * The broadcast helpers send through LocalBroadcastManager, so only receivers in this app
     * process see them. Each adds CATEGORY_DEFAULT, so they match only filters that include that
     * category.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private CacheStatusListener listener;

    /**
     * The state is sent by its enum name, so a receiver can turn it back with
     * CacheItem.State.valueOf.
     */
    final void broadcastStatusChanged(String key, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.STATUS", state.name());
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI", key);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI", key);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI", key);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already on disk; it carries the same extras as
     * DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI", key);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.telsara.music.KoffiOlomide.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telsara.music.KoffiOlomide.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when nothing is pending; the null check keeps a null key away from
     * the set.
     */
    final boolean isPendingDownload(String key) {
        boolean result = false;
        if (pendingDownloads != null) {
            if (key != null) {
                result = pendingDownloads.contains(key);
            }
        }
        return result;
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder around this instance on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. Low importance, with lights,
        // vibration and badge off, keeps the download notification quiet, and the secret
        // visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(serviceChannel);
        }

        // AudioCacheMap.EMPTY is compared by identity. If cacheMap is that instance or null, a
        // fresh map is created before the listener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        cacheMap.statusListener = mapListener;

        // The receivers listen through LocalBroadcastManager, so the downloader, loader, saver and
        // updater must send their results through it for these receivers to fire. Because each
        // filter lists CATEGORY_DEFAULT, result intents may carry that category or none.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telsara.music.KoffiOlomide.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.telsara.music.KoffiOlomide.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telsara.music.KoffiOlomide.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telsara.music.KoffiOlomide.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with registration, so no save result is matched before a save
                // starts here.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telsara.music.KoffiOlomide.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.telsara.music.KoffiOlomide.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telsara.music.KoffiOlomide.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telsara.music.KoffiOlomide.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so results that arrive later are dropped, then saves if the
     * map changed and detaches the listeners. The save is only started here; its result can no
     * longer reach this instance, so lastSaveTime is not updated.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        // Listeners are detached because the map may stay reachable through the static registry
        // after this service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action and ignores any action not listed. START_NOT_STICKY means the
     * system does not restart the service after killing it unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.telsara.music.KoffiOlomide.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.telsara.music.KoffiOlomide.AudioCache.action.SAVE_CACHE")) {
            // Save current cache.
            String name = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentCacheName; if that is empty too,
            // name stays null or empty and startSaver ignores it.
            if ((name == null) || (name.length() == 0)) {
                if ((currentCacheName != null) && (currentCacheName.length() > 0)) {
                    name = currentCacheName;
                }
            }
            // ONLY_IF_CHANGED defaults to false, so a SAVE_CACHE without it saves even when
            // nothing changed, unless the same name is already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(name);
            }
        }
        else if (action.equals("com.telsara.music.KoffiOlomide.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FILENAME");
            if ((name == null) || (name.length() == 0)) {
                if ((currentCacheName != null) && (currentCacheName.length() > 0)) {
                    name = currentCacheName;
                }
            }
            // A LOAD_CACHE for a name that is already loading is ignored by loadCache.
            loadCache(name);
        }
        else if (action.equals("com.telsara.music.KoffiOlomide.AudioCache.action.SET_ITEM")) {
            // Ignored.
        }
        else if (action.equals("com.telsara.music.KoffiOlomide.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.AUTOPLAY", false);
            PendingIntent pintent = intent.getParcelableExtra("com.telsara.music.KoffiOlomide.extra.AUTOPLAY_INTENT");
            // The PendingIntent travels with the download request and is sent when the download
            // finishes, by FileDownloaderReceiver or by AudioCacheUpdaterReceiver.
            download(fromUri, overwrite, autoplay, pintent);
        }
        else if (action.equals("com.telsara.music.KoffiOlomide.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returns true when the key is already pending, its file is already on disk, or a download was
     * started. Returns false when there is no map, the URI is empty, or there is no network. An
     * on-disk hit sets the state to READY and broadcasts ALREADY_IN_CACHE without downloading.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pintent) {
        boolean result = false;

        // A repeat request for a pending key returns before the counter is raised, so duplicates
        // do not add foreground counts.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Notification notification = getDownloadNotification()
                .setContentText("")
                .build();
        // The service enters the foreground and the counter rises before any of the checks below.
        // A request that starts no download lowers it again.
        startForegroundNotification(notification);

        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // overwrite skips this check and downloads again even when a cached file exists; a
                // cached entry whose file is gone also falls through to a new download.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String localPath = cacheMap.getPath(fromUri);
                    File localFile = new File(localPath);
                    if (localFile.exists()) {
                        // File already exists.
                        cacheMap.setState(fromUri, CacheItem.State.READY);
                        broadcastAlreadyInCache(fromUri, localPath);
                        stopForegroundNotification();
                        return true;
                    }
                }
                // Without a network, the item's state is left as it was and the request ends as
                // not started.
                if (NetworkChecker.isAvailable()) {
                    cacheMap.setState(fromUri, CacheItem.State.QUEUED);

                    // Ensure cache folder exists.
                    File folder = new File(cacheMap.getDirectory());
                    // The result of mkdirs is not checked; it returns false both on failure and
                    // when the folder already exists.
                    folder.mkdirs();

                    // Local path for the item.
                    String localPath = cacheMap.createLocalPath(fromUri);

                    // Update item with path.
                    cacheMap.setPath(fromUri, localPath);

                    // Download (and autoplay) to specified path.
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI", fromUri);
                    // Reads the path back from the map instead of using localPath, so the
                    // downloader gets whatever setPath stored.
                    intent.putExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.telsara.music.KoffiOlomide.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.telsara.music.KoffiOlomide.extra.AUTOPLAY", autoplay);
                    // The cache name lets FileDownloaderReceiver tell whether the result belongs
                    // to the cache that is current when it arrives.
                    intent.putExtra("com.telsara.music.KoffiOlomide.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    intent.putExtra("com.telsara.music.KoffiOlomide.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pintent != null) {
                        intent.putExtra("com.telsara.music.KoffiOlomide.extra.AUTOPLAY_INTENT", pintent);
                    }
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the cached-file check above is skipped.
                    intent.putExtra("com.telsara.music.KoffiOlomide.extra.OVERWRITE", false);
                    ArrayList<String> badTypes = new ArrayList<String>();
                    badTypes.add("text/html");
                    intent.putStringArrayListExtra("com.telsara.music.KoffiOlomide.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                    startService(intent);
                    result = true;

                    // The key is added after the request goes out; FileDownloaderReceiver adds it
                    // again on DOWNLOADING, which the set ignores.
                    addPendingDownload(fromUri);
                }
            }
        }
        if (!result) {
            stopForegroundNotification();
        }

        return result;
    }

    /**
     * Returns an empty string rather than null when there is no map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * download without overwrite, autoplay or callback.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true as soon as a cached item is found, before the background delete finishes; the
     * outcome arrives as a DELETED or ERROR broadcast. Returns false when there is no map, the key
     * is empty, there is no network, or the item is not cached.
     */
    public final boolean deleteItem(final String key) {
        boolean result = false;

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (NetworkChecker.isAvailable()) {
                    if (cacheMap.isCached(key)) {
                        final String path = cacheMap.getPath(key);
                        if (path != null) {
                            if (path.length() > 0) {
                                File localFile = new File(path);
                                if (localFile.exists()) {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(
                                            new AsyncFileDeleter.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                    // The item stays marked cached until the file is
                                                    // gone; a failed delete leaves the cached flag and
                                                    // state unchanged and only reports the error.
                                                    if (success) {
                                                        cacheMap.setCached(key, false);
                                                        cacheMap.setState(key, CacheItem.State.READY);
                                                        broadcastDeleted(key, path);
                                                    } else {
                                                        broadcastErrorMessage(key,
                                                                getString(R.string.unable_to_delete_file, path));
                                                    }
                                                }
                                            });
                                    deleter.execute(path);
                                }
                                else {
                                    // Nothing to delete.
                                    cacheMap.setCached(key, false);
                                    cacheMap.setState(key, CacheItem.State.READY);
                                }
                            }
                        }

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared cacheMap.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getItemPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    public final String getItemName(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getName(key);
        }
        return result;
    }

    public final boolean isItemLoaded(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isLoaded(key);
        }
        return result;
    }

    public final boolean isItemCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    /**
     * Pinning sets the cached flag, the same flag download checks before reusing a file and
     * deleteItem clears.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(key, pinned);
        }
    }

    public final void setItemState(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemStateAt(String key, int index, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setStateAt(key, index, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
}
