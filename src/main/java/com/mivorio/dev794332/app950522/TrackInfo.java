/*
 * Reads the artist, album and year tags through a MediaMetadataRetriever. The Source callback lets
 * each caller set the data source its own way, from a file descriptor or a URL. read creates the
 * retriever and always releases it.
 */
package com.mivorio.dev794332.app950522;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of a track file. */
class TrackInfo {
    String artist;
    String album;
    String year;

    /** Sets the track to read on a retriever. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The artist, album and year tags of the source; null when it has none or cannot be read. */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An IOException or RuntimeException, whether from setting the source or from
            // extracting, lands in the catch and yields null.
            source.setOn(retriever);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A result with all three tags null is reported as null, so callers need not check
            // each field.
            return info.artist == null && info.album == null && info.year == null ? null : info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in finally on every path. release declares IOException, which is
                // ignored because the result is already decided.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
