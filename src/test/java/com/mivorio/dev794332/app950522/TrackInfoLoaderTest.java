/*
 * Tests the three track-info loaders under Robolectric. TrackInfoUrlLoader reads a live stream's
 * status page served by TestHttpServer. TrackInfoLoader and TrackInfoFileLoader read tags that the
 * shadow MediaMetadataRetriever is primed with, for an http URL or an asset descriptor. Each
 * loader is started with execute, and the test then waits with Host.waitFor on a condition that
 * its callback makes true.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the live-stream loader and collects what reaches its listener. */
    private List<Object> lookUp(String url) {
        List<Object> results = new ArrayList<>();
        new TrackInfoUrlLoader(new TrackInfoUrlLoader.OnResultListener() {
            @Override
            public void onResult(PlaylistTrack track) {
                results.add(track);
            }

            @Override
            public void onError(String badUrl, int status) {
                results.add(badUrl + " " + status);
            }
        }).execute(url);
        // results keeps every callback in order: errors as "url status" strings, then tracks. The
        // wait ends only once a PlaylistTrack is last, so the empty track that follows a failure
        // is collected too.
        Host.waitFor(() -> results.size() > 0 && results.get(results.size() - 1) instanceof PlaylistTrack);
        return results;
    }

    @Test
    public void aLiveStreamsStatusPageGivesItsNumbersAndTitle() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            server.serve("/7.html", "text/html", Files.readAllBytes(Paths.get("stubs/media-host/7.html")));
            // The loader is given /stream while only /7.html is served, so the page it reads is
            // /7.html on the same host. The expected numbers are those in stubs/media-host/7.html.
            PlaylistTrack track = (PlaylistTrack) lookUp(server.url("/stream")).get(0);
            assertEquals(12, track.currentListeners);
            assertEquals(1, track.status);
            assertEquals(40, track.peakListeners);
            assertEquals(100, track.maxListeners);
            assertEquals(9, track.uniqueListeners);
            assertEquals(128, track.bitrate);
            assertEquals("Quiet Hour - Evening Mix", track.getTitle());
        }
    }

    @Test
    public void failuresReachOnErrorWithTheirCodeThenAnEmptyResult() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            server.serveError("/7.html", 404);
            List<Object> missing = lookUp(server.url("/stream"));
            // A 404 status page reaches onError with -3. It is followed by the shared
            // PlaylistTrack.empty() instance, which is why assertSame is used.
            assertEquals(server.url("/stream") + " -3", missing.get(0));
            assertSame(PlaylistTrack.empty(), missing.get(1));

            server.serve("/7.html", "text/html", "<html><body>down for maintenance</body></html>".getBytes(StandardCharsets.UTF_8));
            // A page that loads but lacks the status numbers gives -1.
            assertEquals(server.url("/stream") + " -1", lookUp(server.url("/stream")).get(0));
        }
        // Port 1 has no server listening, so the connection fails and gives -2.
        assertEquals("http://127.0.0.1:1/stream -2", lookUp("http://127.0.0.1:1/stream").get(0));
    }

    @Test
    public void tagsOfAnAssetAndAnHttpTrackAreRead() throws Exception {
        String url = "http://127.0.0.1:8000/Audio509782/track2.wav";
        // The shadow retriever keys metadata by data source, so this URL must match exactly the
        // one passed to execute.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        AtomicReference<TrackInfo> http = new AtomicReference<>();
        // One flag per loader. Both loaders run at the same time, and the single wait below covers
        // them both.
        boolean[] done = new boolean[2];
        new TrackInfoLoader(info -> { http.set(info); done[0] = true; }).execute(url);

        // The host identifies an asset by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio509782/track1.wav");
        // The descriptor is opened only to learn its start offset. That offset builds the same
        // data-source key that the loader's own descriptor maps to through the transform above.
        DataSource assetSource = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled");
        AtomicReference<TrackInfo> file = new AtomicReference<>();
        new TrackInfoFileLoader(info -> { file.set(info); done[1] = true; })
                .execute(app.getAssets().openFd("Audio509782/track1.wav"));

        Host.waitFor(() -> done[0] && done[1]);
        assertEquals("The Tones", http.get().artist);
        assertEquals("2021", http.get().year);
        // Only the keys that were added are set; no album was added for this URL, so album is
        // null.
        assertNull(http.get().album);
        assertEquals("Bundled", file.get().album);
    }

    @Test
    public void aTrackWithoutTagsGivesNull() {
        String url = "http://127.0.0.1:8000/untagged.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "250");
        // The reference starts non-null so the wait can tell that the callback ran. A source with
        // a duration but no tags yields a null TrackInfo.
        AtomicReference<TrackInfo> result = new AtomicReference<>(new TrackInfo());
        new TrackInfoLoader(result::set).execute(url);
        Host.waitFor(() -> result.get() == null);
    }
}
