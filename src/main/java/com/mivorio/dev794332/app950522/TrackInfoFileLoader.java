/*
 * Takes one AssetFileDescriptor in the background and hands its descriptor, offset and length to
 * TrackInfo.read. The tags go to the callback on the main thread.
 */
package com.mivorio.dev794332.app950522;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of an asset track, and closes its file descriptor. */
class TrackInfoFileLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> {

    private final TrackInfoCallback callback;

    TrackInfoFileLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used. try-with-resources closes it after the read, and a
        // close that fails turns the result into null.
        try (AssetFileDescriptor file = files[0]) {
            return TrackInfo.read(retriever ->
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Null results are passed on as well, so the callback always runs once per execution.
        callback.onTrackInfo(trackInfo);
    }
}
