/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Progress is written as a
 * PlaylistStatus both to a volatile field and to private shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it without a service instance. The loaded or
 * expanded playlist is kept in a static field that expand and save then act on, each ending in an
 * error status when that field is null. A cancel intent is caught in onStartCommand on the main
 * thread, where it flags the running loader and expander before the queued work gets to it.
 */
package com.mivorio.dev794332.app950522;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio509780_PlaylistManager extends IntentService
{
	/**
	 * EXTRA_FILENAME is read from requests and echoed back in broadcasts, while EXTRA_STATUS and
	 * EXTRA_PLAYLIST_ID are only written into broadcasts.
	 */
	protected static final String EXTRA_FILENAME =
			"com.mivorio.dev794332.app950522.PlaylistManager.extra.FILENAME";
	/**
	 * Staleness limit in milliseconds; when absent, onHandleIntent falls back to one day, and a
	 * value of zero or less turns the check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev794332.app950522.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_STATUS =
			"com.mivorio.dev794332.app950522.PlaylistManager.extra.STATUS";
	/**
	 * The four resource IDs name string arrays that expansion reads and hands to the expander in
	 * the order files, titles, descriptions, track types; a missing extra reads as 0.
	 */
	protected static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev794332.app950522.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev794332.app950522.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev794332.app950522.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev794332.app950522.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only takes effect when the expand intent also carries a filename that savePlaylist accepts.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev794332.app950522.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev794332.app950522.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Action and broadcast names are built from getActionPrefix during class initialisation.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	protected static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	protected static final String BROADCAST_NOT_LOADED = getActionPrefix() +
			"broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_LOADED = getActionPrefix() +
			"broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_EXPANDED = getActionPrefix() +
			"broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_SAVED = getActionPrefix() +
			"broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Private preferences file holding the last status under PREFS_KEY_STATUS as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev794332.app950522.Audio509780.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are shared between the worker thread running onHandleIntent and the main thread
	 * running onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a service instance; set after a successful load or expand and read by
	 * expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 disables the staleness check, so a load started from this intent accepts a
	 * playlist of any age.
	 */
	static Intent createLoadIntent(android.content.Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio509780_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or reported in error
	 * by the loader. The status is set in every case except a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus status;
			try
			{
				// Taken before opening, so the age is measured from when this load began.
				long timeStarted = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed())
				{
					// A failed open also fails the next test, so the method returns null with this
					// status.
					setStatus(status = PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = timeStarted - loader.timestamp;
					// Age is start time minus the stored timestamp: with maxAge 86,400,000 and a
					// timestamp 90,000,000 ms before the start, age exceeds maxAge and the
					// playlist is STALE; a timestamp later than the start gives a negative age,
					// which also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(status = PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						// FRESH is stored and AudioService notified before the caller sets
						// currentPlaylist and broadcasts.
						setStatus(status = PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Success, stale, failed and cancel paths return here. Only the two exception paths
				// reach the setStatus below.
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass of it.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has been stored yet; a stored name matching no
		// constant makes valueOf throw.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public Audio509780_PlaylistManager()
	{
		super("Audio509780_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev794332.app950522.Audio509780.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during expansion both checks
	 * return true.
	 */
	static boolean isLoading(android.content.ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(android.content.ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(android.content.ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status)
	{
		// commit writes to disk before returning, unlike apply.
		this.status = status;
		android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error and cancel path uses this one action, so the current status tells the
		// receiver which case occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so every broadcast sent by the handlers goes through the same in-process
		// manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running load is marked cancelled on destroy, but the loader state is left alone while
		// status is SAVING.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals counts: the service flag set in onStartCommand,
					// the loader's state, or an expander left from an earlier expansion.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the static field holds; null gives
				// ERROR_EXPANDING with no ID in the error broadcast.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					// Captured here so error broadcasts can name the source playlist.
					String sourcePlaylistID = sourcePlaylist.id;
					Playlist resultPlaylist = null;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean savingAfter = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the source's ID and title, plus the author,
							// description, artwork and category copied below.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null)
							{
								String[] resolvedFilenames = resources.getStringArray(filesResID);
								String[] resolvedTitles = resources.getStringArray(titlesResID);
								String[] resolvedDescriptions = resources.getStringArray(descsResID);
								String[] resolvedTrackTypes = resources.getStringArray(trackTypesResID);
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expander.category = sourcePlaylist.category;
								resultPlaylist = expander
										.expand(resolvedFilenames, resolvedTitles,
												resolvedDescriptions, resolvedTrackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander yields
					// CANCELLED_EXPANDING even if a result was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					}
					else if (resultPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resultPlaylist);
						if (resultPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as currentPlaylist before
							// the optional save.
							currentPlaylist = resultPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (savingAfter)
						{
							// Saving runs within the same intent, moving status from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(resultPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; null ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here on the main thread, since IntentService only queues intents for its
			// worker and a cancel must reach a task already running; the intent is still passed to
			// super and later ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onStartCommand can mark it cancelled, while onDestroy
			// leaves it alone because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
