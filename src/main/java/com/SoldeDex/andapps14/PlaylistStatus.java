package com.SoldeDex.andapps14;

/**
 * Where a playlist manager is with its latest request. The managers store the name in their
 * shared preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * These names are stored and broadcast, so renaming a constant breaks values already stored.
     */
    UNKNOWN,
    LOADING,
    /** Loaded from a file young enough to use. */
    FRESH,
    /** The file was older than the caller accepts. */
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
