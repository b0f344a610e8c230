/*
 * Callback through which a cache reports the new status of each item, by the item's key.
 */
package com.mivorio.dev794332.app950522;

/** Told of each status set on an item of an AudioCacheMap. */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
