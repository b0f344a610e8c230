/*
 * Each load request runs on the IntentService's single worker thread. The file is parsed by
 * AudioCacheMap.readFrom and handed to AudioCacheService.registerCache, unless the service was
 * destroyed meanwhile. The outcome goes out as a local broadcast whose action ends in the result
 * name. The file name and the caller's MERGE_AND_DELETE flag (false when absent) go back in it, so
 * the receiver can match the reply to its request.
 */
package com.mivorio.dev794332.app950522;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into an AudioCacheMap, registers it with
 * AudioCacheService under the file's name and reports LOADED, FILE_NOT_FOUND, ERROR or, when the
 * service is stopped first, CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev794332.app950522.";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * try-with-resources closes the stream even when parsing throws; a missing file surfaces as
     * FileNotFoundException from openFileInput.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.readFrom(in);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // Checked after the read, so a map read after the service was stopped is never
            // registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
