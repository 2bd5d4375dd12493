package com.calteto.dangdut.indonesia.full.streaming;

/**
 * Where a playlist manager's last load, expansion or save stands. The managers persist the names
 * (SharedPreferences and broadcast extras) and read them back with valueOf, so the names are fixed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
