/*
 * A mutable record that AudioCacheMap creates and changes under its own lock; only path, cached
 * and state are persisted.
 */
package com.telsara.music.KoffiOlomide;

/**
 * One cached track of an AudioCacheMap, keyed there by the track's URI.
 */
public class CacheItem {
    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * The local file, null until a download gives the item one.
     */
    public String path;
    /**
     * The pinned flag: the track is kept in the cache.
     */
    public boolean cached;
    public State state = State.READY;
    /**
     * Not written by AudioCacheMap.write, so it reads back as 0.
     */
    public int progress;
    /**
     * The position that setStateAt was given, for example the track's index in a playlist.
     */
    public int index;

    /**
     * A new item: no path, not cached, READY.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
