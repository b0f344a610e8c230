/*
 * Robolectric tests of the per-screen playlist manager services, driven only through their start
 * intents and checked through the broadcasts they send back. Manager builds one service, sends it
 * LOAD, EXPAND or CANCEL intents whose action and broadcast names carry the screen's prefix, and
 * collects the replies in a BroadcastLog. load and expand clear that log first, so its first entry
 * is always the reply to the current command. Each manager class also holds a static playlist
 * behind its own accessors: seeding it before EXPAND and clearing it before LOAD shows that the
 * load really read the saved file.
 */
package com.mivorio.dev794332.app950522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share one prefix for every screen, while actions and broadcasts are prefixed per
     * screen.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app950522.PlaylistManager.extra.";
    /**
     * The same name PlayerScreenTest builds as name + "_playlist.json" for this screen.
     */
    private static final String FILE = "Audio509782_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Pre-incremented for every command, so each startCommand in a test gets a new start id,
     * beginning at 1.
     */
    private int startId;

    /** Runs a playlist manager through its intents and records its broadcasts. */
    private final class Manager {
        final String prefix;
        final ServiceController<? extends Service> controller;
        final BroadcastLog log;

        Manager(Class<? extends Service> type, String screen) {
            prefix = "com.mivorio.dev794332.app950522." + screen + ".PlaylistManager.";
            // create runs onCreate once; every later command reaches the same instance through
            // startCommand.
            controller = Robolectric.buildService(type).create();
            // Listens for all five replies, so an unexpected reply still shows up as the first
            // entry.
            log = BroadcastLog.listen(app, prefix + "broadcast.PLAYLIST_LOADED",
                    prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                    prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        }

        Intent send(String action, Consumer<Intent> extras) {
            Intent intent = new Intent(prefix + "action." + action);
            extras.accept(intent);
            controller.withIntent(intent).startCommand(0, ++startId);
            return intent;
        }

        Intent load(String file, long maxAge) {
            log.received.clear();
            send("LOAD", i -> {
                i.putExtra(EXTRA + "FILENAME", file);
                i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
            });
            // Waits for any reply and returns the first, whichever broadcast it is.
            Host.waitFor(() -> !log.received.isEmpty());
            return log.received.get(0);
        }

        /** EXPAND from the screen's four arrays, saving the result into the file. */
        void expand(String file, int files, int titles, int descriptions, int types) {
            log.received.clear();
            send("EXPAND", i -> {
                i.putExtra(EXTRA + "FILES_RES_ID", files);
                i.putExtra(EXTRA + "TITLES_RES_ID", titles);
                i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
                i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
                i.putExtra(EXTRA + "FILENAME", file);
                i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            });
            // EXPAND with saving sends two replies; after the saved one arrives, the first entry
            // must be PLAYLIST_EXPANDED, which fixes their order.
            log.await(prefix + "broadcast.PLAYLIST_SAVED");
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", log.received.get(0).getAction());
            // The player holds the expanded playlist for a PLAY that names it.
            Map<String, Playlist> player = ReflectionHelpers.getStaticField(AudioService.class, "loadedPlaylists");
            assertTracks(player.get(log.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID")), files, titles);
        }
    }

    /**
     * Builds a playlist with only its key and id set; the id is what a later load reports as
     * PLAYLIST_ID.
     */
    private static Playlist seed(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = screen + "/playlist";
        expander.id = "com.mivorio.dev794332.app950522." + screen;
        return expander.build();
    }

    /**
     * Checks the track count, then each track's uri and title by position; descriptions and types
     * are not compared.
     */
    private void assertTracks(Playlist playlist, int files, int titles) {
        String[] uris = app.getResources().getStringArray(files);
        String[] names = app.getResources().getStringArray(titles);
        assertEquals(uris.length, playlist.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], playlist.getItem(i).uri);
            assertEquals(names[i], playlist.getItem(i).title);
        }
    }

    @Test
    public void loadExpandSaveAndLoadAgain() {
        Manager manager = new Manager(Audio509782_PlaylistManager.class, "Audio509782");
        // A max age of 86400000 ms is 24 hours; with no file written yet the reply is
        // PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent notLoaded = manager.load(FILE, 86400000L);
        assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        Audio509782_PlaylistManager.setLoadedPlaylist(seed("Audio509782"));
        manager.expand(FILE, R.array.Audio509782_track_files, R.array.Audio509782_track_titles,
                R.array.Audio509782_track_descriptions, R.array.Audio509782_track_types);
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio509782_PlaylistManager.readStatus(app));

        // Clearing the held playlist makes the next load read the file written just before.
        Audio509782_PlaylistManager.setLoadedPlaylist(null);
        Intent loaded = manager.load(FILE, 86400000L);
        assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("com.mivorio.dev794332.app950522.Audio509782", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The file was written moments ago, well within the 24-hour limit, so its status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio509782_PlaylistManager.readStatus(app));
        Playlist playlist = Audio509782_PlaylistManager.getLoadedPlaylist();
        assertTracks(playlist, R.array.Audio509782_track_files, R.array.Audio509782_track_titles);
        assertEquals("Audio509782", playlist.folder);
        // The third track's type, read back from the file, still reports isLive.
        assertTrue(playlist.getItem(2).type.isLive());
    }

    @Test
    public void anOldFileIsStaleAndACorruptOneIsNotLoaded() throws Exception {
        Manager manager = new Manager(Audio509782_PlaylistManager.class, "Audio509782");
        File file = app.getFileStreamPath(FILE);
        file.getParentFile().mkdirs();
        // Two days is 172800000 ms, past the 86400000 ms limit, so this file loads as STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // A minimal file: a timestamp and an empty track list.
        Files.write(file.toPath(), ("{\"timestamp\":" + twoDaysAgo + ",\"tracks\":[]}").getBytes(StandardCharsets.UTF_8));
        assertEquals("STALE", manager.load(FILE, 86400000L).getStringExtra(EXTRA + "STATUS"));
        // With no max age the same file is fresh.
        assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", manager.load(FILE, 0).getAction());

        // Text that will not parse, so the load fails with ERROR_LOADING.
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        Intent corrupt = manager.load(FILE, 0);
        assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", corrupt.getAction());
        assertEquals("ERROR_LOADING", corrupt.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio509782_PlaylistManager.readStatus(app));
        Manager other = new Manager(Audio509784_PlaylistManager.class, "Audio509784");
        // A second manager class pointed at the same file name reads the same broken file, and
        // afterwards isLoading must be false, so a failed load does not leave it loading.
        assertEquals("ERROR_LOADING", other.load(FILE, 0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio509784_PlaylistManager.isLoading(app));
    }

    @Test
    public void cancelEndsTheNextLoadAsCancelled() {
        Manager manager = new Manager(Audio509782_PlaylistManager.class, "Audio509782");
        // CANCEL is sent with no extras, before any load has started.
        manager.send("CANCEL", i -> { });
        Intent error = manager.load(FILE, 0);
        // The cancelled load replies on the ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals(manager.prefix + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio509782_PlaylistManager.readStatus(app));
    }

    /** EXPAND from the screen's arrays with a seed, then LOAD the saved file without it. */
    private void roundTrip(Class<? extends Service> type, String screen, Consumer<Playlist> setPlaylist,
                           Supplier<Playlist> getPlaylist, int files, int titles, int descriptions, int types) {
        // Seeds through the class's own setter, passed in because the accessors differ by class.
        setPlaylist.accept(seed(screen));
        Manager manager = new Manager(type, screen);
        manager.expand(screen + "_playlist.json", files, titles, descriptions, types);
        setPlaylist.accept(null);
        // A max age of 0 loads the file whatever its age, as the stale test shows.
        assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", manager.load(screen + "_playlist.json", 0).getAction());
        assertTracks(getPlaylist.get(), files, titles);
    }

    @Test
    public void eachOtherManagerExpandsSavesAndLoadsItsPlaylist() {
        // These four classes expose setCurrentPlaylist and getCurrentPlaylist, where Audio509782
        // uses setLoadedPlaylist and getLoadedPlaylist, so each class gets the same round trip
        // with its own accessors and arrays.
        roundTrip(Audio509777_PlaylistManager.class, "Audio509777", Audio509777_PlaylistManager::setCurrentPlaylist,
                Audio509777_PlaylistManager::getCurrentPlaylist, R.array.Audio509777_track_files,
                R.array.Audio509777_track_titles, R.array.Audio509777_track_descriptions, R.array.Audio509777_track_types);
        roundTrip(Audio509779_PlaylistManager.class, "Audio509779", Audio509779_PlaylistManager::setCurrentPlaylist,
                Audio509779_PlaylistManager::getCurrentPlaylist, R.array.Audio509779_track_files,
                R.array.Audio509779_track_titles, R.array.Audio509779_track_descriptions, R.array.Audio509779_track_types);
        roundTrip(Audio509780_PlaylistManager.class, "Audio509780", Audio509780_PlaylistManager::setCurrentPlaylist,
                Audio509780_PlaylistManager::getCurrentPlaylist, R.array.Audio509780_track_files,
                R.array.Audio509780_track_titles, R.array.Audio509780_track_descriptions, R.array.Audio509780_track_types);
        roundTrip(Audio509784_PlaylistManager.class, "Audio509784", Audio509784_PlaylistManager::setCurrentPlaylist,
                Audio509784_PlaylistManager::getCurrentPlaylist, R.array.Audio509784_track_files,
                R.array.Audio509784_track_titles, R.array.Audio509784_track_descriptions, R.array.Audio509784_track_types);
    }
}
