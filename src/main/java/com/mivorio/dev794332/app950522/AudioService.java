package com.mivorio.dev794332.app950522;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {

    enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The playlists the managers last read, by id, for a PLAY whose screen handed none over. */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /** Called by a playlist manager's worker thread with each playlist it read. */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) loadedPlaylists.put(playlist.id, playlist);
    }

    /** Called by a playlist manager with the seed it expanded: what was read before is outdated. */
    static void onPlaylistExpanded(Playlist seed) {
        if (seed != null && seed.id != null) loadedPlaylists.remove(seed.id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
