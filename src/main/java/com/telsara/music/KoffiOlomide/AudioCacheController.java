/*
 * Each method names its item by key, the track URI that AudioCacheMap uses. A client hears about
 * state changes through CacheStatusListener, which AudioCacheMap.setState calls via its
 * statusListener field.
 */
package com.telsara.music.KoffiOlomide;

import android.app.PendingIntent;

/**
 * The item methods of the audio cache, as AudioCacheService offers them to a bound client.
 */
public interface AudioCacheController {
    interface CacheStatusListener {
        /**
         * AudioCacheMap.setState calls this with the key and new state on the thread that changed
         * the state, while that map's lock is held.
         */
        void onStatusChanged(String key, CacheItem.State state);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pintent);

    String getCacheDirectory();

    boolean downloadItem(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    String getItemPath(String key);

    String getItemName(String key);

    boolean isItemLoaded(String key);

    boolean isItemCached(String key);

    void setItemPinned(String key, boolean pinned);

    void setItemState(String key, CacheItem.State state);

    void setItemStateAt(String key, int index, CacheItem.State state);

    void setItemProgress(String key, int progress);
}
