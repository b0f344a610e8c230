package com.mivorio.dev794332.app950522;

import android.media.MediaMetadataRetriever;

/** The tags of a track file. */
class TrackInfo {
    String artist;
    String album;
    String year;

    /** The artist, album and year tags of the retriever's source; null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
