/*
 * Shared Robolectric tests for audio screens: a subclass passes in its activity class, and every
 * test here runs on that screen. Resources are looked up by the screen's simple class name plus a
 * suffix, and its asset folder, playlist file and track urls on the local media host are named
 * after it too. Tests start the screen, drive rows and menus through Screen, and wait through Host
 * for the services and the main looper.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs every audio screen does, each started from the screen's launcher intent: its list,
 * playing a tapped track, and the track info of an asset and of a live stream.
 */
public abstract class AudioScreenTest<T extends Activity> {

    final Application app = RuntimeEnvironment.getApplication();
    final Class<T> type;
    final String name;

    AudioScreenTest(Class<T> type) {
        this.type = type;
        // The simple name is the key for everything tied to one screen: its resources, its asset
        // folder, its playlist file and its track urls.
        this.name = type.getSimpleName();
    }

    /** The screen's resource of the type named after it, such as its track titles. */
    int resource(String suffix, String kind) {
        // The id is looked up by name, so a screen that lacks the resource gets 0, and the
        // getString or getStringArray call that uses it fails.
        return app.getResources().getIdentifier(name + suffix, kind, app.getPackageName());
    }

    String title(int track) {
        // The title at this index in the screen's _track_titles array; an index past the end of
        // the array throws.
        return app.getResources().getStringArray(resource("_track_titles", "array"))[track];
    }

    String track2() {
        // The url of the second track on the local media host, in the folder named after the
        // screen.
        return "http://127.0.0.1:8000/" + name + "/track2.wav";
    }

    static String dialogText(int id) {
        // Reads text from the dialog shown last; that dialog must still exist and must contain a
        // TextView with this id.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static String field(Activity screen, String field) {
        return ReflectionHelpers.getField(screen, field);
    }

    @Test
    public void theListShowsTheTracks() {
        T screen = Screen.start(type);
        assertEquals(app.getString(resource("_activity_title", "string")), screen.getTitle().toString());
        assertEquals(title(0), ((TextView) Screen.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A tone from the media host", ((TextView) Screen.row(screen, 1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Live", Screen.rowStatus(screen, 2));
        // Starting the screen writes its playlist to a file named after it among the app's files.
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
    }

    @Test
    public void aTapPlaysTheTrack() {
        T screen = Screen.start(type);
        AudioService service = Host.service(AudioService.class);
        Screen.row(screen, 1).performClick();
        Host.waitFor(service::isPlaying);
        assertEquals(title(1), service.getCurrentItem().title);
        // Row 1 is the track on the media host, which the service plays as a stream.
        assertTrue(service.isStreaming());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatus() throws Exception {
        // The host's decoding: the asset, known by its place in the package, has two tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = app.getAssets().openFd(name + "/track1.wav")) {
            // The same key the transform builds from the asset's start offset, so the metadata
            // below attaches to exactly this asset.
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        }
        T screen = Screen.start(type);
        // Entry 6 of row 0's menu opens the track info; the screen's showingTrackInfo field turns
        // true once the dialog is up.
        Screen.choose(screen, 0, 6);
        Host.waitFor(() -> ReflectionHelpers.getField(screen, "showingTrackInfo"));
        assertEquals(title(0), dialogText(R.id.title_text));
        assertEquals("The Tones", dialogText(R.id.artist_text));
        assertEquals("2021", dialogText(R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it, where Android prepares it
        // at each showDialog: the closed dialog is removed so that the next one is prepared.
        screen.removeDialog(2);

        // While this server is open, a media host on port 8000 answers the lookup for row 2, the
        // live stream.
        try (TestHttpServer mediaHost = new TestHttpServer(8000)) {
            Screen.choose(screen, 2, 6);
            // The lookup counts as done once the screen's trackInfoTitle field starts with Live
            // Radio; only then is the dialog read.
            Host.waitFor(() -> field(screen, "trackInfoTitle").startsWith("Live Radio"));
            assertTrue(dialogText(R.id.title_text).endsWith("Quiet Hour - Evening Mix"));
            // The listeners line is metadata_current_listeners formatted with the counts 12 and 9
            // from the host's answer.
            assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        }
    }

    @Test
    public void aLookupWithNothingToLookUpEndsInAToast() {
        T screen = Screen.start(type);
        // The progress dialog with no track pending, as after a restore.
        screen.showDialog(3);
        // The toast comes out of work on the main looper, so the test waits for it and then checks
        // that it is the long one.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
