/*
 * Robolectric tests for the Audio509780 screen. Refreshing shows a spinner in the refresh item's
 * action view until the playlist has expanded. A stream whose server answers the status-page
 * request with 404 is remembered as bad, so later lookups for it show the item without a new
 * request.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio509780Test extends PlayerScreenTest<Audio509780> {

    public Audio509780Test() {
        super(Audio509780.class);
    }

    @Test
    public void theRefreshSpinnerRunsWhileThePlaylistExpands() {
        Audio509780 screen = Screen.start(Audio509780.class);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The action view expands as soon as the refresh is chosen, while the playlist is
        // expanding, and collapses when expansion ends.
        assertTrue(refresh.isActionViewExpanded());
        Host.waitFor(() -> !refresh.isActionViewExpanded());
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // Serves the stream's host locally on port 8000, and try-with-resources closes it.
        try (TestHttpServer mediaHost = new TestHttpServer(8000)) {
            // The status page answers 404, the HTTP-error case.
            mediaHost.serveError("/7.html", 404);
            Audio509780 screen = Screen.start(Audio509780.class);
            Screen.choose(screen, 2, 6);
            Host.waitFor(() -> screen.showingTrackInfo);
            assertEquals("http://127.0.0.1:8000/stream", screen.lastBadUrl);
            // The failed lookup leaves no Shoutcast text.
            assertEquals("", screen.trackInfoShoutcast);

            // The second lookup shows the item at once, without a request.
            mediaHost.serve("/7.html", "text/html", "<html><body>1,1,1,1,1,1,Song</body></html>".getBytes());
            // Reset so that the wait below sees the second showing.
            screen.showingTrackInfo = false;
            Screen.choose(screen, 2, 6);
            Host.waitFor(() -> screen.showingTrackInfo);
            assertFalse(screen.trackInfoTitle.contains("Song"));
        }
    }
}
