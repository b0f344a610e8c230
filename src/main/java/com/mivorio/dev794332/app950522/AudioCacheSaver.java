/*
 * Saves one cache file per request on the IntentService's worker thread. It looks up the map
 * AudioCacheService holds under the file name, writes it through write, and broadcasts the result
 * with the file name. Every start command also puts the service in the foreground with an ongoing
 * notification, which onDestroy removes. AudioCacheUpdater reuses write, the destroyed flag and
 * this foreground handling, changing only the notification id and the work done.
 */
package com.mivorio.dev794332.app950522;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under a cache file's name into that file in the app's
 * private files and reports SAVED, ERROR or, when the service is stopped first, CANCELLED. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.mivorio.dev794332.app950522.";

    /** Set when the service is stopped, so work that has not started yet is cancelled. */
    volatile boolean destroyed;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * Overridden by AudioCacheUpdater, so the two services post separate notifications.
     */
    int getNotificationId() {
        return R.id.audio_cache_saver_notification;
    }

    /** Writes a temporary file first and renames it into place, so no half-written file is left. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // Example: "audio_cache.dat" is written as "audio_cache.dat.tmp" and then renamed over the
        // old file; if writing throws, the old file stays as it was.
        String temp = filename + ".tmp";
        try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
        File file = context.getFileStreamPath(filename);
        // A failed rename becomes IOException, so the caller reports ERROR.
        if (!context.getFileStreamPath(temp).renameTo(file)) throw new IOException("Cannot write " + file);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground at once, as a service started with startForegroundService must.
        startForeground(getNotificationId(), new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build());
        // Runs for every start request, so each queued intent re-posts the foreground notification
        // before IntentService queues the work.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR remains the result when no map is registered under the name or the write throws.
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
