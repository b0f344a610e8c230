/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread. The latest result is kept in a static currentPlaylist that the whole process shares, and
 * each outcome is reported through local broadcasts. setStatus also writes every status change to
 * SharedPreferences, so other components can poll readStatus, isLoading, isExpanding and isSaving
 * without binding to the service. EXPAND and SAVE act on whatever currentPlaylist holds, so a
 * successful LOAD or setCurrentPlaylist has to come first. CANCEL is caught in onStartCommand on
 * the main thread, where it sets flags that the worker checks after loading and before and after
 * expanding.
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

public class Audio509784_PlaylistManager extends IntentService {
	/**
	 * Action names routed by onHandleIntent and onStartCommand; each begins with the string
	 * returned by getActionPrefix, so receivers can match on that prefix.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.broadcast.ERROR";
	private static final String PREFS_NAME = "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Extra keys use a shorter prefix without the Audio509784 segment, so getActionPrefix does not
	 * match them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app950522.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app950522.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app950522.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app950522.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared in this instance; LOAD checks it after loading and
	 * EXPAND checks it before starting.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;

	public Audio509784_PlaylistManager() {
		super("Audio509784_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app950522.Audio509784.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled while the status is SAVING, so a save under way
		// is not cut off when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			// Tell loading thread to abort now
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Tell expander thread to abort now
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename goes straight to ERROR_LOADING; broadcastError then
				// leaves out the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that loaded just
					// before a CANCEL is still reported as CANCELLED_LOADING and not stored. The
					// expander here may remain from an earlier EXPAND in this instance.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							// Broadcast an intent
							final Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed or stale
							// load keeps the previous playlist.
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						// Broadcast an intent
						final Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING, or LOADING when the loader reported it was cancelled.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static, so a concurrent setCurrentPlaylist cannot change the
				// seed partway through.
				final Playlist seedPlaylist = currentPlaylist;
				if (seedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String seedPlaylistId = seedPlaylist.id;
					// Callers must supply all four array ids; with the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces false whatever the extra says. A null filename
					// passes this test, but savePlaylist then rejects it and broadcasts
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist newPlaylist = null;
					// A CANCEL already received stops the expansion before any resources are read,
					// and currentPlaylist is left unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
						return;
					} else if (seedPlaylist != null) {
						// Load the lists of files
						final Resources res = getResources();
						if (res != null) {
							// Start expanding
							expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
							if (expander != null) {
								// Set inputs
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = seedPlaylist.description;
								expander.author = seedPlaylist.author;
								expander.category = seedPlaylist.category;
								expander.artwork = seedPlaylist.artwork;
							
								// Blocks the worker thread until the expander finishes or is
								// cancelled through expander.cancel() from the main thread.
								newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, cancellation outranks a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the EXPANDED broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Broadcast an intent
							final Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED and then
						// SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, seedPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// If nothing has been loaded or expanded, playlist is null and savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once rather than waiting behind the running job. The intent is still passed to
		// super and reaches onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Tell whichever thread is running to stop
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Opens the file and reads it only if it is fresh enough. For example, with maxAge 86400000
	 * and a timestamp 3600000 ms old, age is 3600000, so the playlist is read and the status is
	 * FRESH. A file 90000000 ms old is STALE and null is returned. A negative age, from a
	 * timestamp ahead of now, also counts as stale unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open returns null and leaves the status at LOADING; onHandleIntent
				// then sets CANCELLED_LOADING.
				if (loader.isCancelled()) {
					newPlaylist = null;
				} else if (loader.hasFailed()) {
					newPlaylist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						newPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Also true while EXPANDING, which isSaving counts as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Updates the in-memory field that broadcastError reports, and writes the name to
	 * SharedPreferences. commit() is synchronous, so a readStatus made after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Any rejected argument or IOException ends in ERROR_SAVING plus an error broadcast. The
	 * loader field is replaced with a saving loader, so CANCEL can reach it, while onDestroy
	 * leaves it alone during SAVING.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reports the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Builds an explicit LOAD intent for this service; the zero max age means a saved file of any
	 * age is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent serviceIntent = new Intent(Audio509784_PlaylistManager.ACTION_LOAD, null,
			context, Audio509784_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the staleness check
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}
}
