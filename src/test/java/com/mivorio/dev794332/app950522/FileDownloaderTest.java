/*
 * Robolectric tests of FileDownloader, run straight through ServiceControllers against a local
 * TestHttpServer, with a BroadcastLog on its five broadcasts. They cover a full download with its
 * progress, errors for a missing target and for a rejected mime type, and cancels that name
 * another file or none. start builds a fresh service from an intent and gives it one start
 * command; later intents go to the same controller with higher start ids.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String EXTRA = "com.mivorio.dev794332.app950522.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestHttpServer server;
    private BroadcastLog log;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        log = BroadcastLog.listen(app, FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        // Every download writes to this one file in the app's cache directory, so tests check its
        // presence and its contents.
        target = new File(app.getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent download(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", server.url(path));
        intent.putExtra(EXTRA + "TO_PATH", target.getPath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private static ServiceController<FileDownloader> start(Intent intent) {
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, intent).create();
        // Start id 1; later commands on the same controller use 2, 3 and 4, so each counts as a
        // new start.
        controller.startCommand(0, 1);
        return controller;
    }

    @Test
    public void downloadsTheFileAndReportsEachStep() throws Exception {
        byte[] body = new byte[3000];
        Arrays.fill(body, (byte) 7);
        server.serve("/track.mp3", "audio/mpeg", body);
        start(download("/track.mp3"));

        Intent downloaded = log.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertNotNull(log.first(FileDownloader.BROADCAST_DOWNLOADING));
        // The first PROGRESS broadcast already reports all 3000 bytes.
        assertEquals(3000, log.first(FileDownloader.BROADCAST_PROGRESS)
                .getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        // The server records the Accept header each path was requested with.
        assertEquals("audio/*", server.acceptHeaders.get("/track.mp3"));
    }

    @Test
    public void missingParametersAndARejectedMimeTypeEndInError() {
        Intent noTarget = download("/track.mp3");
        // With no TO_PATH, the error is error_invalid_parameters.
        noTarget.removeExtra(EXTRA + "TO_PATH");
        start(noTarget);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                log.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        log.received.clear();
        // The content type carries a charset suffix, yet the response is still refused as
        // text/html, leaving no file and no DOWNLOADED.
        server.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes());
        start(download("/page"));
        String message = log.await(FileDownloader.BROADCAST_ERROR)
                .getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("text/html"));
        assertFalse(target.exists());
        assertEquals(null, log.first(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        byte[] body = new byte[3 * 1024 * 1024];
        // The latch is counted down only after both cancels have been sent.
        CountDownLatch gate = server.serveHeld("/big.mp3", "audio/mpeg", body);
        ServiceController<FileDownloader> controller = start(download("/big.mp3"));
        log.await(FileDownloader.BROADCAST_DOWNLOADING);

        // A cancel for another file leaves the download running; one that names none stops it.
        Intent other = new Intent(FileDownloader.ACTION_CANCEL);
        other.putExtra(EXTRA + "FROM_URI", server.url("/other.mp3"));
        // A cancel naming /other.mp3 must not end the running download, so no CANCELLED broadcast
        // may have arrived yet.
        controller.withIntent(other).startCommand(0, 2);
        assertEquals(null, log.first(FileDownloader.BROADCAST_CANCELLED));
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 3);
        gate.countDown();

        Host.waitFor(() -> log.received.stream()
                .filter(i -> FileDownloader.BROADCAST_CANCELLED.equals(i.getAction())).count() == 2);
        // The cancelled download leaves neither the target file nor a DOWNLOADED broadcast.
        assertFalse(target.exists());
        assertEquals(null, log.first(FileDownloader.BROADCAST_DOWNLOADED));

        // The cancels are no downloads, and the next download is not taken as cancelled.
        server.serve("/track.mp3", "audio/mpeg", new byte[10]);
        controller.withIntent(download("/track.mp3")).startCommand(0, 4);
        log.await(FileDownloader.BROADCAST_DOWNLOADED);
        // No ERROR anywhere in the log means neither the cancels nor this later download reported
        // one.
        assertEquals(null, log.first(FileDownloader.BROADCAST_ERROR));
    }
}
