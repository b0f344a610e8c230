/*
 * Reads the tags of the first URL in the background and hands them to the callback on the main
 * thread.
 */
package com.mivorio.dev794332.app950522;

import android.os.AsyncTask;

import java.util.HashMap;

/** Reads the tags of an http track. */
class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {

    private final TrackInfoCallback callback;

    TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Passing a header map selects the form of setDataSource that takes a remote URL. The
        // empty map adds no headers.
        return TrackInfo.read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
