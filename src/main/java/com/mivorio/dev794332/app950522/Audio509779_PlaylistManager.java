/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and persisting a status name in private SharedPreferences so other components
 * can poll it through the static getStatus helpers. LOAD opens a file with a
 * Playlist.PlaylistLoader, rejects it as STALE when older than a maximum age, and otherwise stores
 * it in the static currentPlaylist. EXPAND builds a larger playlist from currentPlaylist plus four
 * string-array resources and can save it afterwards, while SAVE writes currentPlaylist, so both
 * depend on an earlier successful LOAD or setCurrentPlaylist. CANCEL is intercepted in
 * onStartCommand on the main thread, which flags the service and marks the live loader or expander
 * cancelled before calling stopSelf.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio509779_PlaylistManager extends IntentService {
    /**
     * Broadcast actions share this prefix, and getActionPrefix exposes it so receivers can build
     * matching filters.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app950522.Audio509779.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extra keys use a different prefix from the action names.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app950522.PlaylistManager.";
    /**
     * The preferences file holds only the "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev794332.app950522.Audio509779.PlaylistManager";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX	+ "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX	+ "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Static so the playlist outlives a single service instance, since an IntentService stops
     * itself once its queue is empty; it is replaced only after a successful load or expansion, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loadTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;
    /**
     * Broadcasts read this field, which always mirrors the last value setStatus wrote to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillis > 0; without this extra onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio509779_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
     * Assigns loadTask before opening so a CANCEL arriving in onStartCommand can mark this loader
     * cancelled mid-load. Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
     * ago, diff exceeds the limit, status becomes STALE and the playlist is never read; a
     * timestamp in the future gives a negative diff and is also STALE.
     */
    private Playlist loadPlaylist(final String originalFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                // Captured before open so the time spent opening does not count towards the file's
                // age.
                long currentMillis = System.currentTimeMillis();
                loadTask.open(this, originalFilename);
                if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (!loadTask.isCancelled() && !loadTask.hasFailed())
                {
                    long diff = currentMillis - loadTask.timestamp;
                    if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.readPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is stale, missing, unreadable, or the loader is already cancelled or
        // failed after open. A failed loader sets ERROR_LOADING.
        return playlist;
    }

    /**
     * Reads the persisted value, so any component with a Context can check progress without
     * reaching the service instance; the stored text comes from name(), so valueOf maps it back to
     * the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS"))
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * commit writes synchronously on the worker thread, so the new status is stored before any
     * broadcast that follows it and pollers never see an older value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist){
        currentPlaylist = newPlaylist;
    }

    /**
     * Carries the current status so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * A null playlist, null filename or empty filename fails at once with ERROR_SAVING. The save
     * loader is kept in loadTask, and onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
           loadTask = new Playlist.PlaylistLoader(playlist);

            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    	
    }
    
    /**
     * These helpers go through getStatus and so reflect the persisted status rather than the
     * instance field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio509779_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio509779_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Set here because onCreate runs before any intent is handled, and every broadcast path
        // uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override	
	public void onDestroy() {
		// A loader that is busy is marked cancelled unless a save is in progress, so a save still
		// finishes when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isLoading() || loadTask.isSaving())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();
		
		super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 86,400,000 ms, one day; createLoadIntent
                // sends 0 to disable the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                	return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loading, and an expander cancelled by an earlier
                // request in this instance also makes the load report CANCELLED_LOADING.
                if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null){
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on this success path; failed loads keep the
                        // previous playlist.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(playlistIntent);
                    }
                } else {                	
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistIntent);
                }   	
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from currentPlaylist, so it needs a prior load.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
	                final String baseId = basePlaylist.id;
	
	                // Each id must name a string array resource; the four arrays are passed to the
	                // expander together.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, in which case savePlaylist later rejects
	                // it with ERROR_SAVING.
	                final boolean saveAfterExpanding  = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	                // The cancel flag is checked before any resources are read, so a cancelled
	                // service skips the expansion work.
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, basePlaylist.id);
	                	return;
	                } else if (basePlaylist == null)
	                    expandedPlaylist = null;
	                else{
	                	Resources resources = getResources();
	                	if (resources != null) {
		                    expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
		                    if (expandTask != null) {
		                        final String[] urlPaths = resources.getStringArray(filesResId);
		                        final String[] titles = resources.getStringArray(titlesResId);
		                        final String[] descriptions = resources.getStringArray(descriptionsResId);
		                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                        
		                        // The expander copies the author, description, artwork and category from the base
		                        // playlist before expanding.
		                        expandTask.author = basePlaylist.author;
		                        expandTask.description = basePlaylist.description;
		                        expandTask.artwork = basePlaylist.artwork;
		                        expandTask.category = basePlaylist.category;
		                        // The four arrays go to expand, and build turns the expander into
		                        // the new playlist.
		                        expandedPlaylist = expandTask.expand(urlPaths, titles, descriptions, trackTypes).build();
		                    }
	                	}
	                }

	                // Catches a cancel from onStartCommand that landed while expand was running;
	                // the broadcast uses the base id because no expanded playlist is reported.
	                if ((expandTask != null) && expandTask.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null,baseId);
	                	return;
	                }
	            	
	                // A build that returns null ends up here as ERROR_EXPANDING.
	                if ((expandedPlaylist == null) || (expandTask == null)) {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, baseId);
	                } else {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // The service receives the expanded playlist before currentPlaylist is
	                    // switched to it.
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	
	                    if (expandedPlaylist != null) {
	                        Intent playlistIntent = new Intent();
	                        playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	
	                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Later EXPAND and SAVE requests start from the expanded playlist.
	                        currentPlaylist = expandedPlaylist;
	                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcaster.sendBroadcast(playlistIntent);
	                    }
	                    
	                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
	                    // SAVING and SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding)
	                    	savePlaylist(expandedPlaylist, filename);
	                }
	
            	} else {
                    // Without a base playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
	            }                
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing was loaded it is null and
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not after queued work, so it can
        // stop a load or expansion already in progress. The cancelled flag is never reset, so
        // later requests handled by this instance see it too.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {        		
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
        	stopSelf();
        }
		// The super call queues every intent, including CANCEL, for onHandleIntent, which does
		// nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
