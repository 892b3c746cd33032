/*
 * Keeps the last playlist that PlaylistManager handed over after a load or expand; the volatile
 * field lets other threads see what the worker thread stored.
 */
package com.telsara.music.KoffiOlomide;

/**
 * Stand-in for the app's player, which is not in these sources: only the two hooks that the
 * playlist service calls, keeping the playlist they are handed.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
