/*
 * Robolectric tests, run once for each screen class a subclass passes in, that drive a screen the
 * way a user would: clicks, context-menu choices, menu items, back presses and rotation. Each test
 * then checks what the views, the bound AudioService and AudioCacheService, and the stored
 * preferences show. Screens are started through Screen, and services are reached through Host.
 * Playback, downloads and file writes end later than the action that starts them, so every check
 * that depends on them first waits in Host.waitFor. The fields app, type and name and the helpers
 * title and track2 are inherited from AudioScreenTest.
 */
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

/**
 * The jobs of the screens with a player bar, each started from the screen's launcher intent: the
 * controls, shuffle and repeat, a track as a sound, share, the download cache and refresh.
 */
public abstract class PlayerScreenTest<T extends Activity> extends AudioScreenTest<T> {

    /**
     * The screen class is handed up to AudioScreenTest and comes back to the tests as type.
     */
    PlayerScreenTest(Class<T> type) {
        super(type);
    }

    /** What the user sets on the system's write-settings screen. */
    void setWriteSettings(boolean allowed) {
        // The AppOpsManager shadow keeps one mode per op, uid and package, so this process's uid
        // and package are what the screen's next access check reads; MODE_ERRORED means access is
        // refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Reads the STATUS name that this screen's playlist manager stores in its own preferences
     * file, named after the screen; Enum.valueOf throws when nothing is stored yet, because the
     * name is then null.
     */
    PlaylistStatus status() {
        return PlaylistStatus.valueOf(app.getSharedPreferences("com.mivorio.dev794332.app950522." + name + ".PlaylistManager", 0)
                .getString("STATUS", null));
    }

    @Test
    public void theControlsPlayPauseSkipAndStop() {
        T screen = Screen.start(type);
        AudioService service = Host.service(AudioService.class);
        Screen.click(screen, R.id.play);
        // The click only asks the service to play, so the views are read once isPlaying holds.
        Host.waitFor(service::isPlaying);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(title(0), Screen.text(screen, R.id.track_title));
        // Screen.launch makes every source report 30000 ms, which the screen shows as 0:30.
        assertEquals("0:30", Screen.text(screen, R.id.time_total));
        assertEquals("Playing", Screen.rowStatus(screen, 0));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the 12000 ms target
        // later reads as 0:12 on screen and as 12 whole seconds from the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        Screen.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:12", Screen.text(screen, R.id.time_current));
        // The paused track's menu offers Play, which resumes, rather than Play from the start.
        assertNotNull(Screen.item(Screen.contextMenu(screen, 0), 14));
        assertNull(Screen.item(Screen.contextMenu(screen, 0), 15));
        // Play carries on from the paused position.
        Screen.click(screen, R.id.play);
        Host.waitFor(service::isPlaying);
        // Integer division drops the milliseconds, so any position from 12000 to 12999 passes.
        assertEquals(12, service.getCurrentPosition() / 1000);
        assertEquals("0:12", Screen.text(screen, R.id.time_current));
        Screen.click(screen, R.id.next);
        Host.waitFor(service::isPlaying);
        assertEquals(title(1), service.getCurrentItem().title);
        // Next starts the following track from its beginning, not from the paused position.
        assertEquals(0, service.getCurrentPosition() / 1000);
        Screen.click(screen, R.id.prev);
        // The wait is on the title because the service is already playing, so isPlaying would hold
        // at once.
        Host.waitFor(() -> title(0).equals(service.getCurrentItem().title));
        Screen.click(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aScreenStartedAgainKeepsThePlayingTrack() {
        T screen = Screen.start(type);
        AudioService service = Host.service(AudioService.class);
        Screen.row(screen, 1).performClick();
        Host.waitFor(service::isPlaying);
        // Back finishes this screen while the service keeps playing the second track.
        screen.onBackPressed();

        T again = Screen.start(type);
        // The new screen must mark row 1 as Playing, and Next must move on from that same track to
        // title(2).
        assertEquals("Playing", Screen.rowStatus(again, 1));
        Screen.click(again, R.id.next);
        Host.waitFor(() -> title(2).equals(service.getCurrentItem().title));
    }

    @Test
    public void aTrackNamedAtLaunchPlaysOnceAndNotAgainAfterARotation() {
        // The AutoPlayTrack extra of 1 names the second track to play at launch.
        ActivityController<T> controller = Screen.launch(type, Screen.launcherIntent(type).putExtra("AutoPlayTrack", 1), null);
        AudioService service = Host.service(AudioService.class);
        Host.waitFor(service::isPlaying);
        assertEquals(title(1), service.getCurrentItem().title);
        Screen.click(controller.get(), R.id.stop);
        // recreate keeps the same intent with its extra, so the service still being stopped
        // afterwards shows the named track was not played a second time.
        controller.recreate();
        Screen.waitForList(controller.get());
        // serviceBound is private and read by reflection; waiting for it makes sure the new
        // activity has finished binding before the stopped state is checked.
        Host.waitFor(() -> ReflectionHelpers.getField(controller.get(), "serviceBound"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aScreenRestoredWhileAnAssetsTrackInfoLoadsShowsIt() {
        // What a rotation leaves while the first track's info loads: the progress dialog and the
        // track, restored before the screen has its playlist again.
        Bundle dialogs = new Bundle();
        // These keys follow the layout Activity uses to save managed dialogs: the list of ids
        // under android:savedDialogIds, and each dialog's bundle under android:dialog_ followed by
        // its id.
        dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle state = new Bundle();
        state.putBundle("android:savedDialogs", dialogs);
        // The first track is built the same way the screen's playlist is, from its four resource
        // arrays, and saved under GettingTrackInfo.
        state.putParcelable("GettingTrackInfo", new Playlist.PlaylistExpander(app).fromResources(app, resource("_track_files", "array"),
                resource("_track_titles", "array"), resource("_track_descriptions", "array"), resource("_track_types", "array")).build().getItem(0));
        T screen = Screen.launch(type, Screen.launcherIntent(type), state).get();
        // showingTrackInfo turns true once the screen shows the info dialog for the restored
        // track, and that dialog must show the first title.
        Host.waitFor(() -> ReflectionHelpers.getField(screen, "showingTrackInfo"));
        assertEquals(title(0), dialogText(R.id.title_text));
    }

    @Test
    public void aScreenWhosePlayerWentAwayBindsItAgainWhenStartedAgain() {
        ActivityController<T> controller = Screen.launch(type, Screen.launcherIntent(type), null);
        // The player's process ends: the system tells each connection.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) connection.onServiceDisconnected(null);
        // Going from pause through restart to resume runs onStart again, and after that the screen
        // has to report serviceBound once more.
        controller.pause().stop().restart().start().resume();
        Host.waitFor(() -> ReflectionHelpers.getField(controller.get(), "serviceBound"));
    }

    @Test
    public void shuffleAndRepeatChangeAndPersist() {
        T screen = Screen.start(type);
        Screen.click(screen, R.id.indicator_shuffle);
        Screen.click(screen, R.id.indicator_repeat);
        // One tap on the repeat indicator selects repeating the current song, as the toast shows;
        // the menu item then switches to all tracks.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Both modes are kept in the AudioActivity preferences file, not in a per-screen file.
        SharedPreferences preferences = app.getSharedPreferences("com.mivorio.dev794332.app950522.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

        // A fresh screen plays a row, so the service's modes can only have come from the stored
        // values.
        T again = Screen.start(type);
        Screen.row(again, 0).performClick();
        AudioService service = Host.service(AudioService.class);
        Host.waitFor(service::isPlaying);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void ringtoneGoesThroughTheWriteSettingsAndStoragePermissions() {
        // Access is refused before the screen starts, so the first sound request has to ask for
        // it.
        setWriteSettings(false);
        T screen = Screen.start(type);
        // Group 1 on row 0 is the set-as-sound action that opens the dialog.
        Screen.choose(screen, 0, 1);
        // Without write-settings access the user is asked, and sent to the system's screen for it.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Access is granted before the result returns, as if the user had allowed it on the system
        // screen.
        setWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage access is requested, and granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        // The chain is complete only once a default ringtone exists.
        Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void shareSendsTheTrackText() {
        T screen = Screen.start(type);
        // Group 4 on row 1 is the share action.
        Screen.choose(screen, 1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the assertion message, so a failure shows what was sent.
        assertTrue(text, text.startsWith("Listening to " + title(1)));
        // The text ends with track2(), the same key the cache tests use for the second track.
        assertTrue(text, text.endsWith(track2()));
    }

    @Test
    public void downloadCancelAndDeleteThroughTheContextMenu() throws Exception {
        try (TestHttpServer mediaHost = new TestHttpServer(8000)) {
            // The 3 MiB body (3 × 1024 × 1024 bytes) goes through a latch that the test releases
            // only after cancelling, so the download is still running when the cancel arrives.
            CountDownLatch gate = mediaHost.serveHeld("/" + name + "/track2.wav", "audio/wav", new byte[3 * 1024 * 1024]);
            T screen = Screen.start(type);
            // Row 0 never offers group 12, the download action.
            assertNull(Screen.item(Screen.contextMenu(screen, 0), 12));
            Screen.choose(screen, 1, 12);
            Host.waitFor(() -> "Downloading".equals(Screen.rowStatus(screen, 1)));
            Host.waitFor(() -> Host.service(AudioCacheService.class).getCacheItem(track2()).status == CacheItem.Status.DOWNLOADING);
            // Group 13 on the downloading row cancels it.
            Screen.choose(screen, 1, 13);
            Host.waitFor(() -> Host.service(AudioCacheService.class).getCacheItem(track2()).status == CacheItem.Status.CANCELLED);
            gate.countDown();
            // Once the download is cancelled and the held response released, the row's status is
            // blank again.
            assertEquals("", Screen.rowStatus(screen, 1));

            // A short 4000-byte body now lets a second download of the same path finish.
            mediaHost.serve("/" + name + "/track2.wav", "audio/wav", new byte[4000]);
            Screen.choose(screen, 1, 12);
            Host.waitFor(() -> "Downloaded".equals(Screen.rowStatus(screen, 1)));
            // Only a downloaded row offers group 19, which deletes the file and clears the status.
            assertNotNull(Screen.item(Screen.contextMenu(screen, 1), 19));
            Screen.choose(screen, 1, 19);
            Host.waitFor(() -> "".equals(Screen.rowStatus(screen, 1)));
            assertFalse(Host.service(AudioCacheService.class).isCached(track2()));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        try (TestHttpServer mediaHost = new TestHttpServer(8000)) {
            T screen = Screen.start(type);
            AudioService service = Host.service(AudioService.class);
            // Group 11 downloads the track and then plays it; isStreaming false and isCached true
            // show that it plays from the cached file.
            Screen.choose(screen, 1, 11);
            Host.waitFor(service::isPlaying);
            assertEquals(title(1), service.getCurrentItem().title);
            assertFalse(service.isStreaming());
            assertTrue(Host.service(AudioCacheService.class).isCached(track2()));
        }
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() {
        T screen = Screen.start(type);
        // Starting the screen must already have saved the file; deleting it means exists can only
        // turn true again once refresh writes it.
        assertTrue(app.getFileStreamPath(name + "_playlist.json").delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.waitFor(() -> app.getFileStreamPath(name + "_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }
}
