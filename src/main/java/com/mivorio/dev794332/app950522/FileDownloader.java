package com.mivorio.dev794332.app950522;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class for downloading a single file
 */
public class FileDownloader extends IntentService {

    /**
     * Action to cancel an existing download
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev794332.app950522.FileDownloader.action.CANCEL";

    /**
     * Broadcast: started downloading
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev794332.app950522.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast: download progress increased
     */
    public static final String BROADCAST_PROGRESS =
            "com.mivorio.dev794332.app950522.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast: download was cancelled
     */
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev794332.app950522.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast: finished downloading
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev794332.app950522.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast: error occurred
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev794332.app950522.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev794332.app950522.extra.FROM_URI";

    private static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev794332.app950522.extra.TIMESTAMP";

    private static final String EXTRA_TO_PATH =
            "com.mivorio.dev794332.app950522.extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev794332.app950522.extra.ACCEPT_HEADER";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev794332.app950522.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_OVERWRITE =
            "com.mivorio.dev794332.app950522.extra.OVERWRITE";

    /**
     * The number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev794332.app950522.extra.PROGRESS_BYTES";

    /**
     * The total number of bytes to download.
     */
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev794332.app950522.extra.TOTAL_BYTES";

    /**
     * A text message describing an error that occurred.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev794332.app950522.extra.ERROR_MESSAGE";

    LocalBroadcastManager broadcastManager;

    /**
     * Written on the IntentService worker thread and read in onStartCommand on the main thread, so
     * volatile keeps each side seeing the other's writes.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running on the worker thread see the stop at
        // its next progress callback.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    /**
     * The caller's original extras are copied first, so the FROM_URI and message put afterwards
     * take precedence over any same-named keys.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) i.putExtras(originalIntent);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) i.putExtras(originalIntent);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // check to see if we're downloading the given uri
                    final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    // A missing timestamp reads as 0, meaning unspecified. For example, a cancel
                    // stamped 100 against a current download stamped 150 is ignored as outdated,
                    // while 150 or later is honoured.
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // if either timestamp is set, ensure the cancel is not outdated
                    final boolean timestampCheck = timestamp == 0
                            || this.timestamp == 0 || timestamp >= this.timestamp;
                    // check for a matching uri or unspecified one, and valid timestamp
                    if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && timestampCheck)) {
                        // Reached when the cancel names no uri, which cancels whatever is running
                        // with no timestamp check, or when it names the current uri; an empty uri
                        // never cancels.
                        cancelled = true;
                        if (listener != null) listener.cancelled = true;
                        // Reports the uri currently held by the service, not the one in the cancel
                        // intent; it is null if no download has started yet.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, goes to the superclass so IntentService can queue it for
        // onHandleIntent, which passes over the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadListener implements DownloadUtils.ProgressListener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // do totalBytes * 0.05 to get 5%, and use the larger of that or a 2MiB minimum
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // don't send outdated progress updates after download cancelled
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) i.putExtras(originalIntent.getExtras());
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            // The cancelled flag is returned on every call, even when no progress broadcast was
            // sent.
            return cancelled;
        }

    }

    /**
     * Replaced for each download; the main thread sets its cancelled flag from onStartCommand and
     * onDestroy.
     */
    volatile DownloadListener listener;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Each download starts uncancelled; a cancel matches it only once fromUri names it.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // validate needed parameters
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // everything is valid, attempt to download the file
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                intent);
        // Cancellation is checked before the result, so a download stopped partway reports
        // CANCELLED even though downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file means downloadFile has already broadcast the error.
        if (file != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) i.putExtras(intent.getExtras());
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Start downloading a file
     *
     * @param fromUri                URL to download the file from
     * @param toPath                 Destination to download file to
     * @param unacceptableMimeTypes  Optional list of unacceptable MIME types that are rejected
     * @param overwrite              True to overwrite any existing file, or false to skip download
     *
     * @throws IllegalArgumentException if filename is not specified and destination is a directory
     *
     * @return The downloaded File if successful, or null if an error occurred
     */
    private File downloadFile(// required
                              final String fromUri, final String toPath,
                              // options
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, Intent originalIntent) {
        // invalid input parameters
        if (fromUri == null || toPath == null) return null;
        // create file object and check if download needed
        File file = new File(toPath);
        // The filename is guessed from the URL alone. The IllegalArgumentException below is not
        // caught by the IOException handler and leaves onHandleIntent.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }
        // An existing file is returned without a DOWNLOADING broadcast, and the caller then
        // reports it as DOWNLOADED.
        if (!overwrite && file.exists()) return file;
        // we are downloading to the target file, so acquire a WifiLock for the duration
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // notify download started
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADING);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) i.putExtras(originalIntent.getExtras());
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
            // The listener gets its own copy of the intent to take extras from.
            listener = new DownloadListener(fromUri, new Intent(originalIntent));
            DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            if (wifiLock != null) {
                // Release happens only when the lock is held, which covers the case where acquire
                // threw.
                if (wifiLock.isHeld()) wifiLock.release();
            }
        }
    }

}
