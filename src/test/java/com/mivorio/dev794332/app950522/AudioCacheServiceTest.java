/*
 * Robolectric tests of AudioCacheService against a local TestHttpServer. They cover downloading
 * into the cache, finding a cached file again, deleting it, cancelling, server errors, saving and
 * reloading cache files, merging a preload, and a download recorded for a cache file other than
 * the current one. setUp serves one body, records the cache broadcasts in a BroadcastLog and takes
 * the service instance from its binder. Each test first switches the service to a cache file of
 * its own. Work only moves forward inside Host.waitFor or BroadcastLog.await.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the app's actions, extras and broadcast names, from which every intent here
     * is built.
     */
    private static final String P = "com.mivorio.dev794332.app950522.";
    private static final String CACHE = P + "AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bytes served at /a.wav; a download is checked by comparing the cached file against them
     * byte for byte.
     */
    private final byte[] body = "RIFF-audio-bytes".getBytes();
    private TestHttpServer server;
    private BroadcastLog log;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        server.serve("/a.wav", "audio/wav", body);
        log = BroadcastLog.listen(app, CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED",
                CACHE + "ERROR", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE");
        // Host.service creates the single instance that Host hands started intents to; the
        // binder's service field yields that instance for the direct calls the tests make.
        ServiceBinder<?> binder = (ServiceBinder<?>) Host.service(AudioCacheService.class).onBind(new Intent());
        service = (AudioCacheService) binder.service.get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Sends a DOWNLOAD for the url. The AUTOPLAY flag is true exactly when an intent to fire is
     * given; with null, both extras say there is no autoplay.
     */
    private void startDownload(String url, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        app.startService(intent);
    }

    /** Switches to the file and waits until the attempt to load it has ended. */
    private void switchTo(String file) {
        service.switchFile(file);
        // For a cache file never saved, the load attempt ends in an ERROR broadcast. Clearing the
        // log afterwards means later awaits see only broadcasts that come after the switch.
        log.await(CACHE + "ERROR");
        log.received.clear();
    }

    private String downloadOnce(String file) {
        switchTo(file);
        String url = server.url("/a.wav");
        // The autoplay intent broadcasts test.PLAY; the first test looks for it among the app's
        // broadcasts once the download has finished.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        startDownload(url, play);
        // Waiting for SAVED rather than DOWNLOADED lets callers read the updated cache file from
        // disk, as the first test does.
        log.await(CACHE + "SAVED");
        return url;
    }

    @Test
    public void downloadCachesTheFileSavesTheCacheAndPlays() throws Exception {
        String url = downloadOnce("download_cache.dat");
        String path = log.first(CACHE + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The cached file must lie under the cache directory that a fresh AudioCacheMap, built
        // with null, reports.
        assertTrue(path.startsWith(new AudioCacheMap(null).getCacheDirectory()));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertEquals(path, service.getCachedPath(item.fileName));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(AudioCacheLoader.read(app, "download_cache.dat").isCached(url));
        // Once the download has finished, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download finds the file and starts nothing, so the service stays out of the
        // foreground.
        startDownload(url, null);
        assertEquals(path, log.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", url);
        app.startService(delete);
        // The service goes before the deletion reports; the map it was asked of records it.
        AudioCacheMap map = AudioCacheService.getCache("download_cache.dat");
        Host.runStartedServices();
        Host.destroy(AudioCacheService.class);
        log.await(CACHE + "DELETED");
        assertFalse(new File(path).exists());
        assertFalse(map.isCached(url));
        // Deletion keeps the entry in the map: the url is no longer cached, but its item stays
        // with status READY.
        assertEquals(CacheItem.Status.READY, map.getItem(url).status);
    }

    @Test
    public void cancelAndServerErrorsEndTheDownload() {
        switchTo("cancel_cache.dat");
        // The latch is counted down only after CANCELLED has been seen, which releases the large
        // held response for the cancelled download.
        CountDownLatch gate = server.serveHeld("/slow.wav", "audio/wav", new byte[3 * 1024 * 1024]);
        String slow = server.url("/slow.wav");
        startDownload(slow, null);
        Host.waitFor(() -> service.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING);
        // The cancel is a direct call on the service, and the item's status, not a broadcast,
        // shows that it took effect.
        service.cancelDownload(slow);
        Host.waitFor(() -> service.getCacheItem(slow).status == CacheItem.Status.CANCELLED);
        gate.countDown();

        server.serveError("/gone.wav", 500);
        String gone = server.url("/gone.wav");
        startDownload(gone, null);
        Host.waitFor(() -> service.getCacheItem(gone).status == CacheItem.Status.ERROR);
        // The ERROR broadcast is matched both on the FILE extra and on the action, since the log
        // may also hold broadcasts from the cancelled download.
        Intent error = log.received.stream().filter(i -> gone.equals(i.getStringExtra(P + "extra.FILE"))
                && CACHE.concat("ERROR").equals(i.getAction())).findFirst().get();
        // The error message carries the server's status code, 500.
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("500"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(gone).status);
        assertFalse(service.isCached(gone));
    }

    @Test
    public void aSavedCacheIsLoadedBackAndAPreloadIsMergedAndDeleted() throws Exception {
        String url = downloadOnce("saved_cache.dat");
        // A new process: the registry of maps is empty, so the file is read from disk.
        AudioCacheService.registerCache("saved_cache.dat", null);
        // A second cache file, written directly with one QUEUED item that was never downloaded; it
        // is preloaded below.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://old.example/track.wav", CacheItem.Status.QUEUED);
        AudioCacheSaver.write(app, "old_cache.dat", old);

        // A new instance holds none of the old instance's maps in memory, so what it knows about
        // the cache comes from the saved files.
        Host.destroy(AudioCacheService.class);
        AudioCacheService fresh = Host.service(AudioCacheService.class);
        log.received.clear();
        fresh.switchFile("saved_cache.dat");
        log.await(CACHE + "LOADED");
        assertTrue(fresh.isCached(url));

        log.received.clear();
        // The preload merges old_cache.dat into the current map, deletes the file, and sets
        // notfound_old_cache.dat to true in the AudioCacheService preferences; the url downloaded
        // earlier stays cached.
        fresh.preload("old_cache.dat");
        log.await(CACHE + "LOADED");
        Host.waitFor(() -> !app.getFileStreamPath("old_cache.dat").exists());
        assertTrue(fresh.isCached(url));
        assertEquals(CacheItem.Status.QUEUED, fresh.getCacheItem("http://old.example/track.wav").status);
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old_cache.dat", false));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        switchTo("current_cache.dat");
        // The download goes straight to FileDownloader, and AUDIO_CACHE_FILENAME names
        // other_cache.dat rather than the service's current file.
        File target = new File(app.getCacheDir(), "b.wav");
        Intent download = new Intent(app, FileDownloader.class);
        download.putExtra(P + "extra.FROM_URI", server.url("/a.wav"));
        download.putExtra(P + "extra.TO_PATH", target.getPath());
        download.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        app.startService(download);

        assertEquals(target.getPath(), log.await(CACHE + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        AudioCacheMap other = AudioCacheLoader.read(app, "other_cache.dat");
        assertTrue(other.isCached(server.url("/a.wav")));
        assertEquals(target.getPath(), other.getCachedPath(server.url("/a.wav")));
        // The result is written to other_cache.dat on disk, and the map of the current file never
        // tracks the url.
        assertFalse(service.isTracked(server.url("/a.wav")));
    }
}
