/*
 * Holds one track's cache status, file location and playback position as mutable fields, with one
 * shared empty instance and a field-by-field copy.
 */
package com.mivorio.dev794332.app950522;

/** The state of one track in the download cache. */
class CacheItem {

    enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * Every empty() call returns this same object, so writing its fields would change it for all
     * callers; copy() gives a private instance.
     */
    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;
    /** True while the file at path holds the whole track. */
    boolean downloaded;
    /** The name of the cached file, the last segment of path. */
    String fileName = "";
    String path = "";
    /** The playback position in milliseconds. */
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Every field is a primitive, an enum or a String, so this shallow copy shares nothing mutable
     * with the original.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.status = status;
        copy.downloaded = downloaded;
        copy.fileName = fileName;
        copy.path = path;
        copy.progress = progress;
        return copy;
    }
}
