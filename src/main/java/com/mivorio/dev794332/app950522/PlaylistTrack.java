/*
 * Holds one status-page reading as plain fields that the parser fills in directly. A shared empty
 * instance stands in when nothing could be read.
 */
package com.mivorio.dev794332.app950522;

/**
 * What a live stream's Shoutcast server reports on its status page: listener numbers, stream
 * status, bitrate and the song now on air.
 */
class PlaylistTrack {

    /**
     * Shared by every caller, so its fields must not be written: every number stays 0 and the
     * title stays empty.
     */
    private static final PlaylistTrack EMPTY = new PlaylistTrack();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";

    /** The one instance that stands for no information. */
    static PlaylistTrack empty() {
        return EMPTY;
    }

    /** The song now on air; never null. */
    String getTitle() {
        return title;
    }
}
