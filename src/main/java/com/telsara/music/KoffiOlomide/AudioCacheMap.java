/*
 * Holds one cache file's items in insertion order. Once the count passes size, the oldest item is
 * evicted and its local file deleted off the main thread. The private put and obtain rely on the
 * caller already holding this map's lock. write and read keep the map as a JSON array, which
 * AudioCacheSaver and AudioCacheLoader move to and from the app's private files.
 */
package com.telsara.music.KoffiOlomide;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks of one cache file, keyed by the track's URI, in the order they were added.
 * Methods are synchronized, because the saver writes a map on its worker thread while the service
 * changes it.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With size 0, any put evicts at once the item it just added, so this map can never hold an
     * item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-visible and read when a delete finishes, not when it starts, so a listener set after
     * an eviction still gets that result.
     */
    DeleteResultListener deleteListener;
    /**
     * Called inside setState while the lock is held; null means no one is told.
     */
    AudioCacheController.CacheStatusListener statusListener;

    private final int size;
    /**
     * LinkedHashMap keeps insertion order, and putting an existing key keeps its old position, so
     * eviction follows first insertion, not the latest update.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteResultListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Past the map's size, the item added first is dropped and its file, where there is one,
     * deleted; the outcome goes to deleteListener.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Example with size 2 holding a and b: putting c makes three items, the iterator's first
        // entry a is removed, and the loop stops at two. Putting b again adds nothing, so nothing
        // is evicted.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > size && it.hasNext()) {
            final Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            final String path = eldest.getValue().path;
            // An item never given a path, or whose file is already gone, is dropped with no delete
            // and no listener call.
            if ((path != null) && new File(path).exists()) {
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        DeleteResultListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(eldest.getKey(), path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Creates a READY item on first use, which may itself evict the oldest item, so any setter can
     * shrink the map.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    public synchronized void setState(String key, CacheItem.State state) {
        obtain(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * index is written before setState, so a status listener already sees the new position.
     */
    public synchronized void setStateAt(String key, int index, CacheItem.State state) {
        obtain(key).index = index;
        setState(key, state);
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : null;
    }

    public synchronized String getName(String key) {
        String path = getPath(key);
        return (path != null) ? new File(path).getName() : null;
    }

    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    /**
     * Not synchronized because it touches no items; every map gives the same public music folder.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The music folder plus the URI's last path segment; nothing is stored.
     */
    public String createLocalPath(String key) {
        // Example: a key whose path ends in /a/song.mp3 gives song.mp3 in the music folder; two
        // URIs with the same last segment give the same path.
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Puts every item of other into this map; other's item wins on the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies other under its own lock and releases that lock before taking this one, so the
        // two monitors are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Goes through put, so eviction applies. An existing key keeps its place in this
                // map and takes other's item object, which the two maps then share.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes each item's key, path, cached flag and state as JSON, and closes the stream.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Only key, path, cached and state are stored, so progress and index come back as
                // 0 after read. A null path is left out by JSONObject.put, and read's optString
                // fallback turns it back into null.
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("state", item.state.name()));
            }
            out.write(array.toString().getBytes("UTF-8"));
        }
        catch (JSONException ex) {
            throw new IOException(ex);
        }
        finally {
            out.close();
        }
    }

    /**
     * Adds the items that write wrote, and closes the stream.
     */
    public synchronized void read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.optString("path", null);
                item.cached = json.getBoolean("cached");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // wrapped into IOException below together with JSON errors.
                item.state = CacheItem.State.valueOf(json.getString("state"));
                // Items are put one by one, so entries before a bad one stay in the map when read
                // throws, and eviction runs here as in any put.
                put(json.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        finally {
            in.close();
        }
    }
}
