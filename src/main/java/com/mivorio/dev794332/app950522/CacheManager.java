package com.mivorio.dev794332.app950522;

/** What the screens keep of a bound AudioCacheService, the download cache of audio tracks. */
interface CacheManager {
}
