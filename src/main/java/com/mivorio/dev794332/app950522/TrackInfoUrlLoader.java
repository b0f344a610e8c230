/*
 * In the background, doInBackground resolves "/7.html" against the stream URL, downloads the whole
 * page and hands its text to parse. When anything fails it records an error code in a field.
 * onPostExecute reads that field later on the main thread, so url and error are state shared by
 * the two halves of one run. AsyncTask runs each instance only once.
 */
package com.mivorio.dev794332.app950522;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the status page (7.html) of the Shoutcast server a live stream's URL names and parses
 * its line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and the song title.
 */
class TrackInfoUrlLoader extends AsyncTask<String, Void, PlaylistTrack> {

    /** The page is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    static final int NETWORK_ERROR = -2;
    /** The server answered with an HTTP error: it has no status page. */
    static final int NO_STATUS_PAGE = -3;

    /**
     * Receives the result on the main thread. A failure is reported to onError with the stream's
     * URL and one of the codes above, and then as an empty result, so the info can still be shown.
     */
    interface OnResultListener {
        void onResult(PlaylistTrack track);

        void onError(String url, int status);
    }

    private final OnResultListener listener;
    /**
     * Kept so that onError can name the stream that failed.
     */
    private String url;
    /**
     * Set in the background and read in onPostExecute. It stays 0 when a track was parsed.
     */
    private int error;

    TrackInfoUrlLoader(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistTrack doInBackground(String... urls) {
        // Only the first URL is used.
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            try {
                // getResponseCode opens the connection, so an unreachable host throws here and is
                // reported as NETWORK_ERROR. Answers of 400 and above are not read.
                if (connection.getResponseCode() >= 400) {
                    error = NO_STATUS_PAGE;
                    return null;
                }
                // The page is buffered whole before parsing, because the fields lie between the
                // body tags.
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) page.write(buffer, 0, read);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                PlaylistTrack track = parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
                if (track == null) error = NOT_A_STATUS_PAGE;
                return track;
            } finally {
                // Disconnects on every path, including the early return on an HTTP error.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also catches the MalformedURLException from an invalid URL, since that is an
            // IOException.
            error = NETWORK_ERROR;
            return null;
        }
    }

    /** The seven fields of the page's body; null when the body does not hold them. */
    static PlaylistTrack parse(String html) {
        // The tags are searched for in a lowered copy, and the positions found cut the original
        // text, so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing tag, or a closing tag before the opening one, means the page is not a status
        // page.
        if (start == -1 || end < start) return null;
        // The limit of 7 keeps commas inside the title: "1,1,1,1,1,1,Song, Part 2" splits into six
        // numbers and the title "Song, Part 2".
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        // A body with fewer than seven fields, such as six numbers and no title, is rejected.
        if (fields.length < 7) return null;
        PlaylistTrack track = new PlaylistTrack();
        // Each number is trimmed, so spaces around commas are allowed. Any value that is not an
        // integer rejects the whole page.
        try {
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.status = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept untrimmed, unlike the numbers.
        track.title = fields[6];
        return track;
    }

    @Override
    protected void onPostExecute(PlaylistTrack track) {
        if (track == null) {
            // error is read only after doInBackground has finished, so it holds the code from this
            // run.
            listener.onError(url, error);
            track = PlaylistTrack.empty();
        }
        listener.onResult(track);
    }
}
