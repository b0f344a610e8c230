/*
 * Deletes the file at the first given path on AsyncTask's background thread, then passes
 * File.delete's result to the callback on the main thread.
 */
package com.mivorio.dev794332.app950522;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result back on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false also covers a file that did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
