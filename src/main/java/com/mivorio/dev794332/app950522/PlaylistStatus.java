/*
 * Enumerates the stages of loading, expanding and saving a playlist, each with a busy state and
 * its outcomes.
 */
package com.mivorio.dev794332.app950522;

/**
 * What a playlist manager is doing or last did. The names are stored in shared preferences and
 * sent as broadcast extras, and read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * valueOf reads stored names back and throws on one it does not know, so renaming a constant
     * breaks values already stored.
     */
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
