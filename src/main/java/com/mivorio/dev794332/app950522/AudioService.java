/*
 * Playback is one state machine. PLAY picks a playlist and index, playCurrent builds a fresh
 * MediaPlayer and prepares it asynchronously, onPrepared starts it through resume, and
 * onCompletion advances the playlist or stops. Every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it; track, text, position and error changes are
 * broadcast the same way. Audio focus is requested each time playback starts and abandoned on stop
 * and destroy. A PLAY for a playlist not yet read is parked while the manager's load PendingIntent
 * runs, then replayed when the manager's broadcast arrives.
 */
package com.mivorio.dev794332.app950522;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a screen's playlist with Android's MediaPlayer: asset tracks from the playlist's folder,
 * http tracks from the download cache when they are there and streamed when not, and live
 * streams. Screens bind it and send it the actions below; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev794332.app950522.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    /** The cache file every screen switches the cache service to. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The playlists the managers last read or expanded, by id, for a PLAY whose screen handed none. */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /** Where a PLAY without a track index starts when the playlist has no current track. */
    int startIndex;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Stopped until a track is prepared; every change must go through setState, so
     * playlist.playerState and the listeners stay in step.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set only by onPrepared and cleared by every releasePlayer, so while it is true player is
     * non-null and may be queried.
     */
    private boolean prepared;
    private boolean streaming;
    /** Resume when the audio focus comes back; set when a transient loss paused playback. */
    private boolean autoResume;
    private String nowPlayingText;
    /** A PLAY waiting for its playlist manager to load the playlist it names. */
    private Intent pendingPlay;
    /**
     * Registered only while a pendingPlay waits; it is unregistered on its first reply, on a
     * failed send, or in onDestroy.
     */
    private BroadcastReceiver playlistReceiver;

    /** Called by a playlist manager's worker thread with each playlist it read. */
    static void onPlaylistLoaded(Playlist playlist) {
        // The map is concurrent because worker threads write it while the main thread reads it in
        // play.
        if (playlist != null && playlist.id != null) loadedPlaylists.put(playlist.id, playlist);
    }

    /** Called by a playlist manager with the playlist it expanded, in place of what it read before. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // Otherwise a load still in flight would be delivered to a receiver of a destroyed
        // service.
        if (playlistReceiver != null) broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) playCurrent();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) playCurrent();
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            // Pauses only real playback and reports which track was paused, so the sender can
            // later send PLAY_IF_PAUSED with the same item.
            if (state == PlayerState.Playing) {
                pause();
                Intent paused = new Intent(BROADCAST + "PAUSED");
                paused.putExtra(EXTRA + "AUDIO_ITEM", currentItem);
                send(paused);
            }
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
            // Resumes only when the paused track is the one named, with the same uri and title;
            // any other pause is left alone.
            if (state == PlayerState.Paused && currentItem != null && currentItem.isSameTrack(item)) resume();
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names a playlist the service does not hold takes the one its manager last read;
     * failing that, it has the manager load it and is handled again once the playlist is loaded.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Only a PLAY naming a playlist other than the one held takes this path; without
        // PLAYLIST_ID the held playlist is used.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylists.get(playlistId);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loaded != null) {
                setPlaylist(loaded);
            } else if (loadIntent != null && pendingPlay == null) {
                pendingPlay = intent;
                loadPlaylist(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), loadIntent);
                String title = intent.getStringExtra(EXTRA + "TITLE");
                // Shows the requested title at once while the load runs.
                if (title != null) setNowPlayingText(title);
                return;
            }
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // Example: a paused service given PLAY with no index, or with the current index, resumes
        // where it paused instead of restarting the track.
        if ((index == -1 || playlist.isCurrentIndex(index)) && state == PlayerState.Paused) {
            resume();
            return;
        }
        // Without an index the current track plays, or startIndex when the playlist has none (-1).
        if (index == -1) index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex;
        if (!playlist.isValidIndex(index)) {
            sendError(getString(R.string.no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void loadPlaylist(String managerPrefix, PendingIntent loadIntent) {
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // The receiver is one-shot: it removes itself and clears pendingPlay before
                // replaying, so the replay is free to start a new load.
                broadcastManager.unregisterReceiver(this);
                playlistReceiver = null;
                Intent play = pendingPlay;
                pendingPlay = null;
                // "PLAYLIST_NOT_LOADED" does not end with "PLAYLIST_LOADED", so that broadcast and
                // ERROR both lead to the error message.
                if (result.getAction().endsWith("PLAYLIST_LOADED")) {
                    // Replays the parked intent; if the manager has put the playlist into
                    // loadedPlaylists by then, play takes it from there.
                    play(play);
                } else {
                    sendError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            pendingPlay = null;
            sendError(getString(R.string.error_no_playlist));
        }
    }

    /** Starts the playlist's current track from the beginning. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // Releasing first resets prepared and keeps only one MediaPlayer alive at a time.
        releasePlayer();
        currentItem = item;
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cached = cachedPath(item);
            // Example: a URL track with a cached file plays from that file with streaming false;
            // without a cached file it streams the uri.
            streaming = cached == null && !item.isAsset();
            if (item.isAsset()) {
                // Asset uris are relative to the playlist folder: folder "rock" and uri "a.mp3"
                // open "rock/a.mp3"; with no folder the uri is used as is.
                String path = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    // An asset may sit inside the APK, so the offset and length select just the
                    // track's bytes from the shared descriptor.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(cached != null ? cached : item.uri);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            sendError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    /** The downloaded copy of a remote track, if the download cache holds one. */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (item.isAsset() || cache == null || !cache.isCached(item.uri)) return null;
        String path = cache.getCachedPath(item.uri);
        // A download recorded in the map whose file has since gone is ignored, so the track
        // streams instead of failing.
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // next picks the following track for a natural end; when it returns false, playback stops
        // and focus is abandoned.
        if (playlist != null && playlist.next(Playlist.AdvanceSource.TRACK_END)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlayerState.Stopped);
        sendError(getString(R.string.error_unable_to_play, title));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance the playlist.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlayerState.Paused) resume();
        } else if (state == PlayerState.Playing) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void resume() {
        // Both onPrepared and user actions call this; before preparation ends it does nothing, and
        // onPrepared starts playback later.
        if (player == null || !prepared) return;
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // When focus is refused, the prepared track is left paused instead of started.
            setState(PlayerState.Paused);
            return;
        }
        autoResume = false;
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        // Guarded by state, so pausing while Preparing or Paused changes nothing and sends no
        // broadcast.
        if (player != null && prepared && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when player was already null, so a failed playCurrent still leaves prepared
        // false.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Mirrors the state into the playlist, where AudioListAdapter reads it to mark the current
        // row.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A newly held playlist takes the service's current state, so its rows show it at once.
        if (playlist != null) playlist.playerState = state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the track plays from the network rather than from a file. */
    boolean isStreaming() {
        return streaming && player != null;
    }

    /** In milliseconds; -1 while no track is prepared. */
    int getDuration() {
        // Guarded by prepared, which implies a non-null player.
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 while no track is prepared. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (!prepared) return;
        player.seekTo(position);
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        send(intent);
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
