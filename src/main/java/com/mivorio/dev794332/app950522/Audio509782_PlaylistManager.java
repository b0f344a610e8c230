/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by action intents, and reports each outcome through local broadcasts. A load
 * reads a file into the static loadedPlaylist. An expand builds a new playlist from it plus four
 * string-array resources and replaces it. A save writes loadedPlaylist, or the freshly expanded
 * one, to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static query methods can report progress without a service instance,
 * while a cancel intent is handled on the main thread in onStartCommand.
 */
package com.mivorio.dev794332.app950522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in a background
 * thread. Expanding fills in the playlist's tracks from the string array resources passed in
 * the intent. The results are broadcast back locally.
 */
public class Audio509782_PlaylistManager extends IntentService {

    /**
     * Names the SharedPreferences file that holds the single STATUS key; its value equals
     * PACKAGE_NAME.
     */
    private static final String PREFS_FILE = "com.mivorio.dev794332.app950522.Audio509782.PlaylistManager";
    private static final String PACKAGE_NAME = "com.mivorio.dev794332.app950522.Audio509782.PlaylistManager";

    /**
     * Every action and broadcast name begins with PACKAGE_NAME plus a dot, the prefix that
     * getActionPrefix returns.
     */
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    /**
     * Acted on only in onStartCommand; if the queued copy reaches onHandleIntent, no branch
     * matches it and nothing happens.
     */
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

    // The extras use a prefix without the component id.
    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app950522.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() of the status at broadcast time, which receivers can turn back
     * into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev794332.app950522.PlaylistManager.extra.STATUS";
    /**
     * A long; 0 or less turns the staleness check off, and when the extra is absent onHandleIntent
     * uses 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app950522.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so the current playlist outlives any one service instance and is shared with code
     * calling getLoadedPlaylist or setLoadedPlaylist; EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for a load or a save, so a cancel or onDestroy acts on that
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Left set after an expand finishes, so a later load still checks its isCancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public Audio509782_PlaylistManager() {
        super("Audio509782_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so loads started from this intent skip the staleness check.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio509782_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    /**
     * Reads the persisted value rather than the field, so it works from any component even when no
     * service instance exists; with no STATUS key stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or hits an IOException.
     * A cancelled load leaves the status at whatever the caller set; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;
                // Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before
                // now, age exceeds the limit and the load ends as STALE; a stamp later than now
                // gives a negative age and is also STALE.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is only returned here and AudioService is told at once;
                // onHandleIntent stores it in loadedPlaylist only after its own cancellation
                // check.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is an IOException, so it must be caught first to give a
                // missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio509782_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * These three checks read the persisted status, so they report the most recent request's state
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
     * error broadcast, as does an IOException; only a successful save returns early with SAVED and
     * a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // No playlist loaded or file to save to
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving during the save acts on this save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            // Save the playlist
            if (loader == null) {
                // Failed to create the loader.
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so broadcasts that read status carry the new value; commit writes
     * synchronously, so a readStatus call right after sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast in the class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING so that destroying the service does not mark an
        // in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
        
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // at once even while the worker is busy; the intent is still passed to super
            // afterwards.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stops the service, which leads to onDestroy and its own cancellation of any
                // loader or expander still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Extras do not share this prefix, since their names omit the component id.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms applies only when the extra is absent; createLoadIntent always
                // sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default - 24 hours
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // The expander check also picks up a cancelled expander left from an earlier
                    // expand request in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist == null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcaster.sendBroadcast(intent1);
                        } else {
                            // Send a broadcast to notify the UI that the playlist has been loaded.
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;
                                intent1.putExtra(EXTRA_FILENAME, playlistFilename);
                                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intent1);
                            }                            
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expand uses one playlist even if
                // setLoadedPlaylist is called from another thread.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String oldPlaylistId = playlist.id;
                // A missing extra yields 0, which is not a resource id, so each of the four extras
                // must name a string array for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces no save; a null one with the flag set still calls
                // savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point ends the expand before any expander is
                // built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] trackSources = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Carries the author, description, artwork and category of the loaded playlist over to
                            // the expander.
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.expand(trackSources, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked first so a cancelled expand is reported as such even if
                // build returned a playlist; the old id is sent because no expanded one may exist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before loadedPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and any following save
                            // or expand work on the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                        if (saveAfterExpanding) {
                            // Moves the status on through SAVING to SAVED or ERROR_SAVING, so
                            // EXPANDED is not the final stored status when saving.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null loadedPlaylist or a missing
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

}
