/*
 * Runs on the worker thread inherited from AudioCacheSaver and shares its destroyed flag and
 * foreground handling, under its own notification id. Only SET_DOWNLOADED is handled; any other
 * action ends without a broadcast. A registered map is changed in place, so the copy other
 * components read stays in step with the file written here.
 */
package com.mivorio.dev794332.app950522;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: in the
 * map registered under that file's name if there is one, else in the file as read from disk, and
 * saves the file. Reports SAVED with the download's autoplay extras, ERROR or, when the service is
 * stopped first, CANCELLED. It is started as a foreground service, like the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String PREFIX = "com.mivorio.dev794332.app950522.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    int getNotificationId() {
        return R.id.audio_cache_updater_notification;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts a fresh map that holds just this download; other
                        // read failures fall through to ERROR.
                        map = new AudioCacheMap(null);
                    }
                }
                // setStatus goes last because it notifies the status listener; by then the path
                // and downloaded flag are already set.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The broadcast echoes the key and path, plus the AUTOPLAY flag (false when absent) and
        // PendingIntent from the request. This lets the receiver start playback once the download
        // is recorded.
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.KEY", key);
        broadcast.putExtra(PREFIX + "extra.PATH", path);
        broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
