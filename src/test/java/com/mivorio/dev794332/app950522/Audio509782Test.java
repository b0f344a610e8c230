package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Audio509782Test {

    private static final String TRACK2 = "http://127.0.0.1:8000/Audio509782/track2.wav";

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the user sets on the system's write-settings screen. */
    private void setWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTheTracks() {
        Audio509782 screen = Screen.start(Audio509782.class);
        assertEquals(app.getString(R.string.Audio509782_activity_title), screen.getTitle().toString());
        assertEquals("Bright Chime", ((TextView) Screen.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A tone from the media host", ((TextView) Screen.row(screen, 1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Live", Screen.rowStatus(screen, 2));
        assertTrue(app.getFileStreamPath("Audio509782_playlist.json").exists());
    }

    @Test
    public void aTapPlaysATrackAndTheControlsFollow() {
        Audio509782 screen = Screen.start(Audio509782.class);
        AudioService service = Host.service(AudioService.class);
        Screen.row(screen, 0).performClick();
        Host.waitFor(service::isPlaying);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Bright Chime", Screen.text(screen, R.id.track_title));
        assertEquals("0:30", Screen.text(screen, R.id.time_total));
        assertEquals("Playing", Screen.rowStatus(screen, 0));

        Screen.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Screen.click(screen, R.id.next);
        Host.waitFor(service::isPlaying);
        assertEquals("Low Drone", service.getCurrentItem().title);
        Screen.click(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeAndPersist() {
        Audio509782 screen = Screen.start(Audio509782.class);
        Screen.click(screen, R.id.indicator_shuffle);
        Screen.click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        android.content.SharedPreferences preferences = app.getSharedPreferences("com.mivorio.dev794332.app950522.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

        Audio509782 again = Screen.start(Audio509782.class);
        Screen.row(again, 0).performClick();
        AudioService service = Host.service(AudioService.class);
        Host.waitFor(service::isPlaying);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsListeners() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio509782/track1.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        }
        Audio509782 screen = Screen.start(Audio509782.class);
        Screen.choose(screen, 0, 6);
        Host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Bright Chime", dialogText(R.id.title_text));
        assertEquals("The Tones", dialogText(R.id.artist_text));
        assertEquals("2021", dialogText(R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it, where Android prepares it
        // at each showDialog: the closed dialog is removed so that the next one is prepared.
        screen.removeDialog(2);

        try (TestHttpServer mediaHost = new TestHttpServer(8000)) {
            Screen.choose(screen, 2, 6);
            Host.waitFor(() -> screen.trackInfoTitle.startsWith("Live Radio"));
            assertTrue(dialogText(R.id.title_text).endsWith("Quiet Hour - Evening Mix"));
            assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        }
    }

    @Test
    public void ringtoneGoesThroughTheWriteSettingsAndStoragePermissions() {
        setWriteSettings(false);
        Audio509782 screen = Screen.start(Audio509782.class);
        Screen.choose(screen, 0, 1);
        // Without write-settings access the user is asked, and sent to the system's screen for it.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        setWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage access is requested, and granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void shareSendsTheTrackText() {
        Audio509782 screen = Screen.start(Audio509782.class);
        Screen.choose(screen, 1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Low Drone"));
        assertTrue(text, text.endsWith(TRACK2));
    }

    @Test
    public void downloadCancelAndDeleteThroughTheContextMenu() throws Exception {
        try (TestHttpServer mediaHost = new TestHttpServer(8000)) {
            CountDownLatch gate = mediaHost.serveHeld("/Audio509782/track2.wav", "audio/wav", new byte[3 * 1024 * 1024]);
            Audio509782 screen = Screen.start(Audio509782.class);
            assertNull(Screen.item(Screen.contextMenu(screen, 0), 12));
            Screen.choose(screen, 1, 12);
            Host.waitFor(() -> "Downloading".equals(Screen.rowStatus(screen, 1)));
            Host.waitFor(() -> Host.service(AudioCacheService.class).getCacheItem(TRACK2).status == CacheItem.Status.DOWNLOADING);
            Screen.choose(screen, 1, 13);
            Host.waitFor(() -> Host.service(AudioCacheService.class).getCacheItem(TRACK2).status == CacheItem.Status.CANCELLED);
            gate.countDown();
            assertEquals("", Screen.rowStatus(screen, 1));

            mediaHost.serve("/Audio509782/track2.wav", "audio/wav", new byte[4000]);
            Screen.choose(screen, 1, 12);
            Host.waitFor(() -> "Downloaded".equals(Screen.rowStatus(screen, 1)));
            assertNotNull(Screen.item(Screen.contextMenu(screen, 1), 19));
            Screen.choose(screen, 1, 19);
            Host.waitFor(() -> "".equals(Screen.rowStatus(screen, 1)));
            assertFalse(Host.service(AudioCacheService.class).isCached(TRACK2));
        }
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() {
        Audio509782 screen = Screen.start(Audio509782.class);
        assertTrue(app.getFileStreamPath("Audio509782_playlist.json").delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.waitFor(() -> app.getFileStreamPath("Audio509782_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio509782_PlaylistManager.readStatus(app));
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        Host.bindable(new Intent("com.mivorio.dev794332.app950522.audio.action.START", null, app, AudioService.class));
        Host.bindable(new Intent(app, AudioCacheService.class));
        Audio509782 screen = Robolectric.buildActivity(Audio509782.class, Screen.launcherIntent(Audio509782.class)).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsNotASoundAndWithoutAPhoneThereIsNoRingtone() {
        setWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio509782 screen = Screen.start(Audio509782.class);
        Screen.choose(screen, 2, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        assertNotNull(Screen.item(Screen.contextMenu(screen, 0), 1));
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Screen.item(Screen.contextMenu(screen, 0), 1));
    }
}
