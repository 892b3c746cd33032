/*
 * A stored name that matches no constant makes valueOf in PlaylistManager.getStatus throw, so
 * renaming a constant affects statuses already stored.
 */
package com.telsara.music.KoffiOlomide;

/**
 * The playlist service's status; it is persisted by name().
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
