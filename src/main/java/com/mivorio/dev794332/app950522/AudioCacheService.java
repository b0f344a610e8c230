/*
 * Runs an Android service that keeps one active AudioCacheMap for a named cache file and starts
 * downloads of audio URIs into it. It hands loading, saving and recording into other files to
 * separate services, whose results come back as local broadcasts. A static map from file name to
 * AudioCacheMap lets those services and this one pass cache objects by name, while intents carry
 * only the name. Four receivers registered in onCreate turn the downloader, loader, saver and
 * updater broadcasts into status changes on the cache and into this service's own AudioCache
 * broadcasts. The fields savingFile, loadingFile and pendingFile keep file work in step.
 * activeDownloads keeps a foreground notification alive until the last tracked download ends, and
 * then the cache is saved if it changed.
 */
package com.mivorio.dev794332.app950522;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the start-command actions, the CacheManager methods below let callers drive the same
 * cache directly. onBind wraps this instance in a ServiceBinder for that purpose.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so
     * they stay within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file whose map is in cache. Empty means no file has been opened. It is
     * assigned only at the end of openFile.
     */
    private String currentFile = "";

    /**
     * Stamped by each status change and by each loaded merge, and compared with lastSaveTime by
     * isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for savingFile, so a cancelled or failed save
     * leaves the cache counted as changed.
     */
    private long lastSaveTime;

    /**
     * Static, so entries outlive a destroyed service instance and are shared by every component
     * that calls getCache. It is created lazily by the first registerCache call with a non-empty
     * name.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * An empty or null name is ignored. A null cache removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values. A second call with the same name replaces the
     * earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before anything was ever registered, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * A file name to load once the running save ends; the saver receiver loads it and clears it.
     * loadFile and the loader receiver also clear it when they handle the same name.
     */
    private String pendingFile = "";

    /**
     * Given to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast. A failure becomes an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                sendDeletedBroadcast(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built. Declaring this field above it would hand the map a null listener. The status listener
     * is attached later in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * URIs this service still waits on. It is kept null rather than empty: every removal that
     * empties it resets it to null, which is why each reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Never left below zero: each decrement that reaches zero or less resets it to 0.
     */
    private int activeDownloads;

    /**
     * Optional extra listener. cacheStatusListener forwards each change to it after broadcasting;
     * null means none.
     */
    private StatusListener statusListener;

    /**
     * The four receivers are null until onCreate registers them and are set back to null in
     * onDestroy. The null checks keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose save is in flight, empty when none. startSave refuses to start a
     * second save for the same name. The saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight, empty when none. It has the same duplicate and
     * result filtering role for loads as savingFile has for saves.
     */
    private String loadingFile;

    /**
     * Installed on every map the service adopts. Stamping lastChangeTime here marks the cache as
     * needing a save. Each change goes out as a STATUS_CHANGE broadcast carrying the status name
     * and key.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev794332.app950522.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev794332.app950522.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Builds the builder once on the "audio_cache" channel, which onCreate creates on API 26 and
     * later, and keeps it. Progress updates then reuse the same builder and notification id.
     * setOnlyAlertOnce stops each update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder = this.notificationBuilder;
        if (builder == null) {
            Context context = getApplicationContext();
            builder = new NotificationCompat.Builder(context, "audio_cache");
            builder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return builder;
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED means the updater recorded the download. The autoplay intent is fired first,
            // and a cancelled PendingIntent is silently skipped.
            if ("com.mivorio.dev794332.app950522.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // Only a key this service still tracks changes the counter, so results for
                    // downloads it did not track cannot lower it. Both branches broadcast
                    // DOWNLOADED.
                    if (isPending(key)) {
                        Set<String> pendings = pendingDownloads;
                        if (pendings != null) {
                            pendings.remove(key);
                            if (pendings.isEmpty())
                                pendingDownloads = null;
                        }
                        sendDownloadedBroadcast(key, path);
                        activeDownloads--;
                        // With two tracked downloads, the first result leaves the counter at 1 and
                        // the service stays in the foreground. The second brings it to 0, starts a
                        // save if anything changed, and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            } else if ("com.mivorio.dev794332.app950522.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        Set<String> pendings = pendingDownloads;
                        if (pendings != null) {
                            pendings.remove(key);
                            if (pendings.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app950522.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        Set<String> pendings = pendingDownloads;
                        if (pendings != null) {
                            pendings.remove(key);
                            if (pendings.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every FileDownloader broadcast names the cache file the download was started for. A
     * broadcast is handled when that file is the current one, or when the active map tracks the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.AUDIO_CACHE_FILENAME");
            // A missing file-name extra makes isCurrentCache false, so only the isTracked test can
            // admit the broadcast.
            boolean isCurrentCache = filename != null && filename.equals(currentFile);
            // The actions are tested with separate if blocks, but an intent carries one action, so
            // only one block runs. Tracking the key here lets later results find it pending. A URI
            // that is already in the set is not added twice.
            if ("com.mivorio.dev794332.app950522.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || cache.isTracked(uri))) {
                    String path = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    trackDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.mivorio.dev794332.app950522.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A broadcast for another file whose URI the active map also tracks runs both this
            // block and the forwarding block below. The active map and the other file are then
            // both updated.
            if ("com.mivorio.dev794332.app950522.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Read before the key is removed, because isPending would always be false
                        // afterwards. For the current file it counts as pending even without an
                        // entry, and the clamp below then keeps the counter from going under zero.
                        boolean wasPending = isCurrentCache || isPending(uri);
                        Set<String> pendings = pendingDownloads;
                        if (pendings != null) {
                            pendings.remove(uri);
                            if (pendings.isEmpty())
                                pendingDownloads = null;
                        }
                        sendDownloadedBroadcast(uri, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Copies every extra of the downloader intent, then sets the file name, KEY
                    // and PATH that the updater reads. Its result comes back to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        // the download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                path != null && path.length() > 0) {
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // API 26 and later and plain startService below.
                            Intent updateIntent = new Intent("com.mivorio.dev794332.app950522.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev794332.app950522.extra.KEY",uri);
                            updateIntent.putExtra("com.mivorio.dev794332.app950522.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // The text shows the last path segment: "/x/cache/a.mp3" shows "a.mp3". A backslash is
            // tried when there is no slash, a path without separators is shown whole, and a null
            // path shows nothing. The id is the one passed to startForeground, so the foreground
            // notification itself is updated.
            if ("com.mivorio.dev794332.app950522.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || cache.isTracked(uri))) {
                    long bytes = intent.getLongExtra("com.mivorio.dev794332.app950522.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev794332.app950522.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.TO_PATH");
                    String shownName = "";
                    if (path != null) {
                        int i = path.lastIndexOf('/');
                        if (i < 0) i = path.lastIndexOf('\\');

                        if (i >= 0) {
                            shownName = path.substring(i+1);
                        } else {
                            shownName = path;
                        }
                    }
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    Notification notification = notificationBuilder
                            .setContentText(shownName)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED, then does the same pending and counter bookkeeping as
            // DOWNLOADED, with the same current-file rule.
            if ("com.mivorio.dev794332.app950522.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || cache.isTracked(uri))) {
                    cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(uri)) {
                        Set<String> pendings = pendingDownloads;
                        if (pendings != null) {
                            pendings.remove(uri);
                            if (pendings.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty message is sent with the URI as FILE. Otherwise a generic ERROR is sent
            // whose FILE is empty.
            if ("com.mivorio.dev794332.app950522.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || cache.isTracked(uri))) {
                    cache.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        sendErrorMessage(uri, errorMessage);
                    }
                    else sendErrorBroadcast();

                    if (isCurrentCache || isPending(uri)) {
                        Set<String> pendings = pendingDownloads;
                        if (pendings != null) {
                            pendings.remove(uri);
                            if (pendings.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. MERGE_AND_DELETE loads come from preload and are folded into the
     * active cache. Plain loads come from loadFile, and only a result for currentFile is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app950522.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app950522.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        // A merge load of the current file itself is ignored. When the loader has
                        // registered nothing under the name, nothing happens either.
                        if (!filename.equals(currentFile)) {
                            final AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = cacheStatusListener;
                                    // mergeFrom is called on the loaded map, so the active cache's
                                    // entries go into it. The loaded map then replaces the current
                                    // one under currentFile.
                                    if (newCache != cache && cache != null) {
                                        // always merge into the new cache!
                                        newCache.mergeFrom(cache);
                                    }
                                    cache = newCache;
                                    AudioCacheService.registerCache(currentFile, cache);
                                }

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is deleted in the background and the result
                                // is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask cfd = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    cfd.execute(path);
                                }
                                // The flag makes later preload calls skip this name. The registry
                                // entry goes because its contents now live under currentFile.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);

                                // Stamping the change time makes the next saveCurrentCache write
                                // the merged data.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoadedBroadcast(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // Passing true merges the active map into the one registered under the
                        // name. If nothing is registered, openFile makes an empty map and calls
                        // loadFile, which does nothing because loadingFile still equals this name
                        // until it is cleared below.
                        openFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app950522.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loader results for a name other than loadingFile are ignored. This keeps a stale
                // load from clearing a newer one.
                String filename = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FILENAME");
                if ((filename != null && filename.equals(loadingFile))) {
                    sendCancelledBroadcast(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev794332.app950522.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only recorded, so preload stops asking for it. A
                // plain load reports an error only if it is the load in flight.
                String filename = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app950522.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null && filename.equals(loadingFile))) {
                        sendErrorBroadcast();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app950522.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors of merge loads are dropped without a broadcast.
                String filename = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app950522.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && (filename != null && filename.equals(loadingFile))) {
                    sendErrorBroadcast();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Stores the flag "notfound_<name>" in private preferences, which preload reads. apply writes
     * to disk in the background. An empty or null name stores nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each of the three outcomes for savingFile clears it and then starts any waiting load from
     * pendingFile, so the load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app950522.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev794332.app950522.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app950522.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelledBroadcast(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app950522.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app950522.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendErrorBroadcast();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Empty names and the name already loading are dropped. loadingFile is set before
     * startService, so a repeated request made before the result arrives is ignored. The result
     * reaches AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev794332.app950522.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Saves the active map under the given name, which may differ from currentFile.
     */
    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * The saver intent carries only the name, so the map is registered under that name first. A
     * null map, an empty name or the name already saving starts nothing. A save for another name
     * replaces savingFile, and the earlier save's result is then ignored.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev794332.app950522.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Nothing is saved here: switchFile saves the old file before calling this. If nothing is
     * registered under the name, an empty map is registered and its load requested. Otherwise the
     * registered map is adopted, and with pendingSwitch the outgoing map's entries are merged into
     * it. currentFile is set last in both cases.
     */
    private void openFile(String filename, boolean pendingSwitch) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // fresh start, no cache yet
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;

            if (pendingSwitch && cache != null && newCache != cache) {
                // always merge into the new cache!
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Both times start at 0, so a new service reports no change until a status change or merged
     * load happens. Example: a change at 1000 and a save at 1500 give false.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves only when changed. An empty currentFile is refused by startSave.
     */
    private void saveCurrentCache() {
        if (isChangedSinceSave()) {
            long startTime = System.currentTimeMillis();
            startSave(currentFile, cache);
        }
    }

    /**
     * Returning true makes the system call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the low-importance "audio_cache" channel, hidden on the lock screen and with no
     * badge, light or vibration, before any notification can be built. Then it attaches listeners
     * and registers the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map, so it is replaced only when it is the
        // shared DEFAULT instance. The status listener is attached here in every case.
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950522.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app950522.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app950522.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app950522.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app950522.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Registering clears savingFile, so a new receiver does not wait on a name left over from
        // earlier.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950522.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        // Registering clears loadingFile in the same way.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950522.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950522.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app950522.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Receivers are unregistered first so no result reaches a half-destroyed service. The final
     * save's SAVED result is therefore never seen here. Detaching both listeners stops a map still
     * held in the static registry from calling back into this instance. Nulling cache also drives
     * the fallback in deleteCached's callback.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Each bind gets a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent incomingIntent) {
        super.onTaskRemoved(incomingIntent);
    }

    /**
     * Expects a non-null intent with an action. An empty FILENAME for SAVE_CACHE or LOAD_CACHE
     * falls back to currentFile. ONLY_IF_CHANGED skips the save when nothing changed. Unknown
     * actions, START and SET_ITEM only make sure the service is running. START_NOT_STICKY keeps
     * the system from restarting it after it is killed.
     */
    @Override
    public int onStartCommand(final Intent incomingIntent, int flags, int startId) {
        String action = incomingIntent.getAction();

        if (action.equals("com.mivorio.dev794332.app950522.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev794332.app950522.AudioCache.action.SAVE_CACHE")) {
            String filename = incomingIntent.getStringExtra("com.mivorio.dev794332.app950522.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = incomingIntent.getBooleanExtra("com.mivorio.dev794332.app950522.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave())
                saveFile(filename);
        } else if (action.equals("com.mivorio.dev794332.app950522.AudioCache.action.LOAD_CACHE")) {
            String filename = incomingIntent.getStringExtra("com.mivorio.dev794332.app950522.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev794332.app950522.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev794332.app950522.AudioCache.action.DOWNLOAD")) {
            String uriString = incomingIntent.getStringExtra("com.mivorio.dev794332.app950522.extra.FROM_URI");
            boolean overwrite = incomingIntent.getBooleanExtra("com.mivorio.dev794332.app950522.extra.OVERWRITE", false);
            boolean autoplay = incomingIntent.getBooleanExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent) incomingIntent.getParcelableExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY_INTENT");
            download(uriString, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev794332.app950522.AudioCache.action.DELETE")) {
            String uriString = incomingIntent.getStringExtra("com.mivorio.dev794332.app950522.extra.FROM_URI");
            deleteCached(uriString);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each accessor copies the field into a local and reads it once. A null cache makes writes do
     * nothing and reads give false, an empty path or CacheItem.empty().
     */
    public final void setProgress(String key, int progress) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final boolean isTracked(String key) {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.isTracked(key) : false;
    }

    public final boolean isCached(String key) {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.isCached(key) : false;
    }

    public final String getCachedPath(String key) {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.getCachedPath(key) : "";
    }

    /**
     * Returns true once the request is accepted: a non-empty key, a network connection and a
     * cached item. It returns false otherwise. If the file is already gone, the item is reset at
     * once without a DELETED broadcast. An empty cached path returns true with nothing changed.
     */
    public final boolean deleteCached(final String key) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            if (key != null && key.length() > 0 && NetworkChecker.isOnline() &&
                    cache.isCached(key)) {
                final String path = this.cache.getCachedPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The deletion result arrives later. The item is reset through the
                        // service's cache field as it is at that moment, or through the local
                        // variable once the service is destroyed.
                        FileDeleteTask cfd = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    AudioCacheMap current = AudioCacheService.this.cache != null
                                            ? AudioCacheService.this.cache : cache;
                                    current.setDownloaded(key, false);
                                    current.setStatus(key, CacheItem.Status.READY);
                                    sendDeletedBroadcast(key, path);
                                } else {
                                    sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        cfd.execute(path);
                        return true;
                    } else {
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Changes only the in-memory item and its status listener side effects. Nothing is saved here.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    public final CacheItem getCacheItem(String key) {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Expects a non-null name. Example: with "a" current, switching to "b" registers and saves
     * "a", then opens "b" without merging. With no current file the new map takes the active
     * entries instead. With no cache at all, the file is simply opened.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    // Nothing to do; right file now
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    openFile(filename, true);
                    return;
                }
                AudioCacheService.registerCache(currentFile, cache);

                // Save current cache
                saveFile(currentFile);
            }
            openFile(filename, false);
        }
    }

    /**
     * Starts a merge-and-delete load unless the name is current or flagged not-found.
     * AudioCacheLoaderReceiver then folds the file into the active cache and deletes it.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev794332.app950522.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev794332.app950522.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * ArraySet is created on first use, so an empty set is never left stored.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items produce a cancel request. The current file name is sent
     * with it, and the outcome comes back as a FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev794332.app950522.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev794332.app950522.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev794332.app950522.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }


    /**
     * False for a null key or when no downloads are tracked.
     */
    final boolean isPending(String uriString) {
        Set<String> pendings = pendingDownloads;
        return pendings != null && uriString != null && pendings.contains(uriString);
    }

    /**
     * Returns true when the URI is already pending, when its cached file exists, or when a
     * download was started. It returns false for no cache, an empty URI or no network. A cached
     * entry whose file is missing falls through and is downloaded again.
     */
    public final boolean download(String uriString, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uriString))
            return true;


        // The rest works on this local copy of the field.
        AudioCacheMap cache = this.cache;
        if (cache != null && uriString != null && uriString.length() > 0) {
            if (!overwrite && cache.isCached(uriString)) {
                // Only an existing file counts as cached. The item is set to READY and
                // ALREADY_IN_CACHE reports its path.
                String path = cache.getCachedPath(uriString);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(uriString, CacheItem.Status.READY);
                    Intent inCacheIntent = new Intent();
                    inCacheIntent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.ALREADY_IN_CACHE");
                    inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    inCacheIntent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", uriString);
                    inCacheIntent.putExtra("com.mivorio.dev794332.app950522.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(inCacheIntent);
                    return true;
                }
            }
            if (!NetworkChecker.isOnline()) {
                return false;
            }

            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count is incremented only for a download that is started, before
            // startForeground. It is decremented, and foreground dropped at zero, when a
            // DOWNLOADED, CANCELLED or ERROR broadcast for a pending key arrives.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);

            // Setting the temp path before building the intent makes getCachedPath below return
            // that path as the destination.
            cache.setStatus(uriString, CacheItem.Status.QUEUED);
            File cacheDir = new File(cache.getCacheDirectory());
            cacheDir.mkdirs();

            String path = cache.getTempPath(uriString);
            cache.setPath(uriString, path);

            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);

            downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", uriString);
            downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.TO_PATH", cache.getCachedPath(uriString));
            downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY", autoplay);
            downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloadIntent.putExtra("com.mivorio.dev794332.app950522.extra.OVERWRITE", false);

            java.util.ArrayList<String> unacceptable = new java.util.ArrayList<>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.mivorio.dev794332.app950522.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            // The key is tracked right after the request is sent. The downloader's broadcasts are
            // then matched to it through isPending.
            startService(downloadIntent);

            trackDownload(uriString);
            return true;
        }
        return false;
    }

    // Broadcasts
    final void sendErrorBroadcast() {
        // Carries an empty FILE and no ERROR_MESSAGE, which is how receivers tell it from
        // sendErrorMessage's ERROR.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app950522.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both plain loads of the current file and merged preloads. In the merged case,
     * FILENAME is the file that was merged in.
     */
    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app950522.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves. The extras do not say which one it was.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app950522.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as sendErrorBroadcast, with the key as FILE and the message as ERROR_MESSAGE.
     */
    final void sendErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app950522.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev794332.app950522.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both the downloader and updater paths. TO_PATH is whatever path the incoming
     * broadcast carried.
     */
    final void sendDownloadedBroadcast(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", uriString);
        intent.putExtra("com.mivorio.dev794332.app950522.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both deleteListener and deleteCached's callback with the key and the deleted path.
     */
    final void sendDeletedBroadcast(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app950522.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app950522.extra.FROM_URI", uriString);
        intent.putExtra("com.mivorio.dev794332.app950522.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
}
