/*
 * Robolectric tests of AudioService playing a two-track playlist: an asset and a url on the local
 * media host. setUp makes every source last one second, listens for state, error and pause
 * broadcasts, and binds to get the service instance. It then sets a playlist built by
 * PlaylistExpander. Commands reach the service as started intents that Host hands over while it
 * waits, and finishTrack runs the looper's clock past a track's end so that the repeat mode
 * decides what plays next.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev794332.app950522.";
    /**
     * The second track's url; aSourceThatFailsGivesAnError makes the player fail on exactly this
     * source.
     */
    private static final String URL = "http://127.0.0.1:8000/Audio509782/track2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    private BroadcastLog log;

    @Before
    public void setUp() {
        // The host's decoding: every source holds one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        log = BroadcastLog.listen(app, P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR", P + "broadcast.PAUSED");
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        service = (AudioService) ((ServiceBinder<?>) Host.service(AudioService.class).onBind(bind)).service.get();
        // The arrays are read index by index, so track 0 is the asset titled One and track 1 is
        // the url titled Two.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio509782/playlist";
        expander.id = "test";
        playlist = expander.expand(new String[] { "track1.wav", URL }, new String[] { "One", "Two" },
                new String[] { "", "" }, new String[] { "ASSET", "URL" }).build();
        service.setPlaylist(playlist);
    }

    /**
     * Starts the service with the action and a TRACK_INDEX, where -1 stands for no track. The
     * always-true condition still makes Host deliver the intent and idle the looper once.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        app.startService(intent);
        Host.waitFor(() -> true);
    }

    private List<String> states() {
        // The STATE extras of the STATE_CHANGED broadcasts in arrival order; for one play of the
        // asset this is Preparing, then Playing.
        return log.received.stream().filter(i -> i.getAction().endsWith("STATE_CHANGED"))
                .map(i -> i.getStringExtra(P + "extra.STATE")).collect(Collectors.toList());
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // 1001 ms is one more than the 1000 ms every source lasts in setUp, so the playing track
        // reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        Host.waitFor(() -> true);
    }

    @Test
    public void playsPausesAndMovesThroughThePlaylist() {
        send(service.getPlayAction(), 0);
        // Exactly two state changes: the service prepares the asset, then plays it.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        // The playlist object carries the player's state as well, so it must agree with the
        // service.
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        // With -1 no track is named, so pause and play act on the current track.
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        send(service.getPlayAction(), -1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("One", service.getCurrentItem().title);

        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        send(service.getPrevAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEndOfATrack() {
        // Tracing the modes: ONE_TRACK replays track 1, Two. ALL_TRACKS then wraps from the last
        // track to One. OFF plays on to Two and stops after it.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals("Two", service.getCurrentItem().title);
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedRoundTrip() {
        send(service.getPlayAction(), 0);
        // PAUSE_IF_PLAYING pauses and broadcasts PAUSED with the paused AudioItem; sending that
        // item back with PLAY_IF_PAUSED resumes play.
        send(P + "audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        AudioItem paused = log.await(P + "broadcast.PAUSED").getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals("One", paused.title);

        Intent resume = new Intent(P + "audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        resume.putExtra(P + "extra.AUDIO_ITEM", paused);
        app.startService(resume);
        Host.waitFor(() -> service.isPlaying());
    }

    @Test
    public void aPlayForAPlaylistItLacksHasItsManagerLoadIt() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio509782/playlist";
        expander.id = "saved";
        // Saves a one-track playlist with id saved to saved.json, while the service keeps the
        // playlist that setUp gave it.
        new Playlist.PlaylistLoader(expander.expand(new String[] { "track1.wav" }, new String[] { "Saved" },
                new String[] { "" }, new String[] { "ASSET" }).build()).save(app, "saved.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        // The id differs from that of the service's playlist, so the service must use the manager
        // prefix and the load PendingIntent to get saved.json loaded, then play its track 0.
        play.putExtra(P + "extra.PLAYLIST_ID", "saved");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio509782_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio509782_PlaylistManager.createLoadIntent(app, "saved.json"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        Host.waitFor(service::isPlaying);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("Saved", service.getCurrentItem().title);
    }

    @Test
    public void aSourceThatFailsGivesAnError() {
        // The player throws IOException for this source, so playing track 1 ends in an ERROR
        // formatted with its title, and the service ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
        send(service.getPlayAction(), 1);
        assertEquals(app.getString(R.string.error_unable_to_play, "Two"),
                log.await(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
