/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. onStartCommand handles CANCEL on the calling
 * thread by flagging the active loader and expander, and onHandleIntent dispatches LOAD, EXPAND
 * and SAVE by action. A successful load or expansion is kept in a static field that outlives the
 * service instance; EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come first. Each
 * step writes its status both to a field and to SharedPreferences, where the static helpers read
 * it from other components.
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

public class Audio509777_PlaylistManager extends IntentService {
	// Loader of the playlist, central so it can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	// Expander of the playlist, central so it can be cancelled
	private volatile Playlist.PlaylistExpander expander;

	// Current status of what we're doing ...
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Operation cancelled
	private volatile boolean cancelled;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// The currently loaded/expanded list of playlist items...
	private static Playlist currentPlaylist;

	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public Audio509777_PlaylistManager() {
		super("Audio509777_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillis > 0. An intent without this extra would get the one-day default from
	 * onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.action.LOAD", null, context, Audio509777_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Every action and broadcast name here begins with this prefix, e.g. prefix +
	 * "broadcast.PLAYLIST_LOADED", so receivers can build their filters from it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so none can be sent before
		// onCreate has run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still loading or saving is flagged cancelled, except while the status
		// is SAVING.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		// Each call replaces the shared loader, so onDestroy and CANCEL always act on the most
		// recent one.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before open, so the age is measured from when this load
				// started.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.open(this, fileName);
				// A cancelled load returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Age is measured from the saved timestamp. A future timestamp (negative age)
					// or an age above maxAgeMillis counts as stale. Example: with maxAgeMillis =
					// 86400000, an age of 90000000 returns null with STALE.
					final long age = currentTimeMillis - this.loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					// FRESH is set and AudioService is told before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					playlist = this.loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		// Reached when the loader was cancelled or failed, and the result is then null.
		return playlist;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// An IntentService can be handed a null intent, and there is nothing to do with one.
		if (intent == null) {
			return;
		}
		final String action;
		if ("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.action.LOAD".equals(action = intent.getAction())) {
			// LOADING is stored before any work starts, so isLoadingOrExpanding reports true for
			// the whole load.
			this.setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME");
			// Without this extra the limit is one day; createLoadIntent always passes 0.
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (fileName == null || "".equals(fileName)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
				return;
			}
			final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
			// Any of the three cancellation sources turns the result into CANCELLED_LOADING plus
			// an ERROR broadcast, even when a playlist was read.
			if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory("android.intent.category.DEFAULT");
						// The shared playlist is replaced only on a successful load, so a failed
						// load leaves the previous one available for EXPAND.
						Audio509777_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}
				// Reached with a null playlist; the status field still holds the reason
				// loadPlaylist recorded.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory("android.intent.category.DEFAULT");
				// Carries the status name, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers
				// can tell why nothing loaded.
				notLoadedIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.STATUS", this.status.name());
				notLoadedIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			else {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(fileName, null);
			}
		}
		else if ("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// The static field is read once into a local, so every later step uses the same
			// playlist even if setCurrentPlaylist is called meanwhile.
			final Playlist currentPlaylist = Audio509777_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylist.id;
			// A missing resource-id extra gives 0, which getStringArray cannot resolve, so it
			// throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fileName = intent.getStringExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// A null fileName passes this test, since "".equals(null) is false, so the save flag
			// is still read; savePlaylist then rejects the null name with ERROR_SAVING.
			if (!"".equals(fileName)) {
				saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			Playlist expandedPlaylist = null;
			// A CANCEL that arrived before this intent stops the work before any expander is
			// built.
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null) {
				final Resources resources = this.getResources();
				if (resources != null) {
					// The expander starts from the playlist's id and title, and the remaining
					// metadata is copied onto it before expand runs.
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (this.expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.author = currentPlaylist.author;
						this.expander.artwork = currentPlaylist.artwork;
						this.expander.category = currentPlaylist.category;
						this.expander.description = currentPlaylist.description;
						// The four arrays go to expand in the order files, titles,
						// descriptions, track types.
						expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation is checked first, so a cancelled expander reports CANCELLED_EXPANDING
			// even if build returned a playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			else if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// The order is: tell AudioService, replace the shared playlist, broadcast
				// PLAYLIST_EXPANDED, then optionally save.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory("android.intent.category.DEFAULT");
					Audio509777_PlaylistManager.currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast, so if it fails, receivers get an
					// ERROR with ERROR_SAVING after the success.
					this.savePlaylist(expandedPlaylist, fileName);
				}
				return;
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.action.SAVE".equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The saved playlist is whatever the static field holds right now, including null,
			// which leads to ERROR_SAVING.
			this.savePlaylist(Audio509777_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME"));
		}
		else {
			"com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here, before queueing, because onHandleIntent would only reach it
		// after the job in progress had finished.
		if (intent != null && "com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// The stop leads to onDestroy, which checks the loader and expander again.
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent's last branch does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist or a null or empty name skips straight to ERROR_SAVING and an ERROR
		// broadcast carrying the name.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// A new loader that wraps the playlist replaces the shared one; while the status is
			// SAVING, onDestroy does not flag it cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				// After the trace is printed, control falls through to ERROR_SAVING below.
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	private void setStatus(final PlaylistStatus status) {
		// The status is kept in memory for broadcasts and also written with commit, which writes
		// synchronously, so readStatus in another component sees it at once.
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some status has been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * True while a LOAD or EXPAND is in progress, according to the stored status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a SAVE or EXPAND is in progress, according to the stored status.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The value is static, so it outlives each service instance within the same process.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio509777_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio509777_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * The status name is always attached; the file name and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app950522.Audio509777.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev794332.app950522.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
