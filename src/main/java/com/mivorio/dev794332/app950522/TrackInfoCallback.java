package com.mivorio.dev794332.app950522;

/** Receives the tags a TrackInfoLoader or TrackInfoFileLoader read, on the main thread. */
interface TrackInfoCallback {
    /** @param trackInfo null when the track has no tags or could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
