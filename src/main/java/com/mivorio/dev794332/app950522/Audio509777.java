/*
 * An audio screen that asks its playlist manager service to LOAD the saved playlist. The manager
 * answers with local broadcasts: NOT_LOADED makes the screen EXPAND the playlist from its resource
 * arrays, while LOADED or EXPANDED makes it read the manager's static playlist into the adapter.
 * AudioService is bound from onStart to onStop, and a tap hands it the playlist and the row index.
 * A row's context menu opens progress dialog 3, whose onPrepareDialog starts a lookup. The
 * lookup's listener, callback or runnables then fill the trackInfo fields and open dialog 2.
 * Subclasses override the hooks for manager, arrays, title and helper factories to reuse this
 * flow.
 */
package com.mivorio.dev794332.app950522;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen: its playlist, kept by its playlist manager, plays from a tap through
 * AudioService, and a row's context menu shows the track's info. Audio509784 is the same screen
 * on its own playlist.
 */
public class Audio509777 extends MivorioActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Shared prefix of the intent actions and extras understood by the playlist manager and
	 * AudioService.
	 */
	private static final String PREFIX = "com.mivorio.dev794332.app950522.";

	/**
	 * The text dialog 2 shows, written by the track info helpers before showDialog(2); a null or
	 * empty part is hidden.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is up; both the OK button and cancelling set it back to false.
	 */
	boolean showingTrackInfo;
	// A live stream whose status page failed is not asked again
	volatile String lastBadHtml;

	/**
	 * Created on the thread that builds the activity; posted runnables run after onPrepareDialog
	 * has returned.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	/**
	 * Null until the first LOADED or EXPANDED broadcast; until then taps and the context menu do
	 * nothing.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound;
	// The lookup that runs while the progress dialog (3) shows, and its track
	private AsyncTask trackInfoTask;
	private AudioItem trackInfoItem;
	/**
	 * Inflated when dialog 2 is first created; before that, fillTrackInfoViews returns early and
	 * onPrepareDialog(2) fills the views later.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset that fillTrackInfoViews restores; this class only ever sets it to 0.
	 */
	private int trackInfoScrollY;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			Audio509777.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
			Audio509777.this.serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Audio509777.this.serviceBound = false;
		}
	};

	// Takes the playlist the manager loaded or expanded; with none stored, it is expanded.
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The filter admits only this screen's prefixed actions, so matching the suffix is
			// enough to tell the three apart.
			if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				Audio509777.this.expandPlaylist();
			} else if (action.endsWith("broadcast.PLAYLIST_LOADED") || action.endsWith("broadcast.PLAYLIST_EXPANDED")) {
				// The playlist is taken from the manager's static field, not from the intent.
				Audio509777.this.playlist = Audio509777.this.getManagerPlaylist();
				((AudioListAdapter) Audio509777.this.recyclerView.getAdapter()).setPlaylist(Audio509777.this.playlist);
			}
		}
	};

	/**
	 * Hooks that Audio509784 overrides; each screen's playlist is stored statically in its own
	 * manager class.
	 */
	Class<?> getManagerClass() {
		return Audio509777_PlaylistManager.class;
	}

	Playlist getManagerPlaylist() {
		return Audio509777_PlaylistManager.getCurrentPlaylist();
	}

	void setManagerPlaylist(final Playlist playlist) {
		Audio509777_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/** The screen's track files, titles, descriptions and types. */
	int[] getTrackArrays() {
		// The order is fixed: expandPlaylist reads index 0 as files, 1 as titles, 2 as
		// descriptions and 3 as types.
		return new int[] { R.array.Audio509777_track_files, R.array.Audio509777_track_titles,
				R.array.Audio509777_track_descriptions, R.array.Audio509777_track_types };
	}

	int getTitleRes() {
		return R.string.Audio509777_activity_title;
	}

	// The track info steps: a live stream's status, a track's tags, an asset that cannot be
	// opened, and nothing to look up
	TrackInfoUrlLoader.OnResultListener newStatusListener(final AudioItem item) {
		return new TrackInfoResultListener(this, item);
	}

	TrackInfoCallback newTagsCallback(final AudioItem item) {
		return new TrackInfoLoadedCallback(this, item);
	}

	Runnable newItemInfoRunnable(final AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	Runnable newFailureRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	private String managerPrefix() {
		// Built from the runtime class, so Audio509777 gets
		// "com.mivorio.dev794332.app950522.Audio509777.PlaylistManager." and a subclass gets its
		// own actions and broadcasts.
		return PREFIX + getClass().getSimpleName() + ".PlaylistManager.";
	}

	private String playlistFile() {
		// For example "Audio509777_playlist.json"; LOAD and EXPAND name the same file.
		return getClass().getSimpleName() + "_playlist.json";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(getTitleRes());
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts without a playlist; the receiver gives it one later.
		this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio509777));
		// The receiver is registered before the LOAD intent is sent, so the manager's reply cannot
		// arrive before anyone listens.
		final IntentFilter filter = new IntentFilter();
		for (final String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
			filter.addAction(managerPrefix() + "broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		final Intent load = new Intent(managerPrefix() + "action.LOAD", null, this, getManagerClass());
		load.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", playlistFile());
		// The maximum age is 86,400,000 ms, one day, passed to the manager's load.
		load.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		startService(load);
	}

	/** Builds the playlist anew from the screen's arrays, and has the manager save it. */
	private void expandPlaylist() {
		// An empty playlist whose id is this class's full name is stored in the manager before the
		// EXPAND request goes out.
		final Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(this);
		seed.id = getClass().getName();
		setManagerPlaylist(seed.build());
		final int[] arrays = getTrackArrays();
		final Intent expand = new Intent(managerPrefix() + "action.EXPAND", null, this, getManagerClass());
		expand.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", arrays[0]);
		expand.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", arrays[1]);
		expand.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2]);
		expand.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3]);
		expand.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", playlistFile());
		// The manager is asked to save the expanded playlist under the file name that LOAD reads.
		expand.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!this.serviceBound) {
			bindService(new Intent(PREFIX + "audio.action.START", null, this, AudioService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The flag is cleared here because unbinding does not call onServiceDisconnected.
		if (this.serviceBound) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super so no broadcast reaches a destroyed screen.
		this.broadcastManager.unregisterReceiver(this.playlistReceiver);
		super.onDestroy();
	}

	@Override
	public final void onItemClick(final int position) {
		// Ignored until the service is connected and the playlist is loaded, and for positions
		// outside the playlist.
		if (this.audioService != null && this.playlist != null && this.playlist.isValidIndex(position)) {
			// The service is given the current playlist on every tap, before the play intent
			// carries the index.
			this.audioService.setPlaylist(this.playlist);
			final Intent play = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
			play.putExtra(PREFIX + "extra.TRACK_INDEX", position);
			startService(play);
		}
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		final AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 marks the item for onContextItemSelected, and the item id carries the row
			// position.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		if (menuItem.getGroupId() != 6 || this.playlist == null) {
			return super.onContextItemSelected(menuItem);
		}
		// A position with no item yields null, and onPrepareDialog then posts the failure
		// runnable.
		this.trackInfoItem = this.playlist.getItem(menuItem.getItemId());
		// onPrepareDialog(3) runs on every show, so each choice starts a new lookup.
		showDialog(3);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 2) {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							Audio509777.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							Audio509777.this.showingTrackInfo = false;
						}
					}).create();
		}
		if (id == 3) {
			// Helpers call removeDialog(3), so every lookup gets a freshly created progress
			// dialog.
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// Cancelling the progress dialog interrupts the running task and forgets it
					// along with its item.
					if (Audio509777.this.trackInfoTask != null) {
						Audio509777.this.trackInfoTask.cancel(true);
					}
					Audio509777.this.clearTrackInfoTask();
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 3 starts the lookup of the chosen track: a live stream's status page, or an asset's or
	 * an http track's tags.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Dialog 2 is filled from the fields the helpers set before calling showDialog(2).
			fillTrackInfoViews();
			return;
		}
		final AudioItem item = this.trackInfoItem;
		if (id != 3) {
			return;
		}
		if (item == null) {
			// A null item means the failure runnable closes dialog 3 and shows a toast.
			this.handler.post(newFailureRunnable());
		} else if (item.type.isLive()) {
			if (item.uri.equals(this.lastBadHtml)) {
				// PlaylistTrack.empty() counts as unknown in showTrackInfo, so the stream's status
				// lines are left out.
				showTrackInfo(item, PlaylistTrack.empty());
			} else {
				// The listener comes from the overridable factory, so a subclass gets its own
				// result handling.
				this.trackInfoTask = new TrackInfoUrlLoader(newStatusListener(item)).execute(item.uri);
			}
		} else if (item.isAsset()) {
			try {
				// The asset path is the playlist's folder, a slash, then the item's uri.
				final AssetFileDescriptor file = getAssets().openFd(this.playlist.folder + "/" + item.uri);
				this.trackInfoTask = new TrackInfoFileLoader(newTagsCallback(item)).execute(file);
			} catch (final IOException e) {
				// An asset that cannot be opened still gets dialog 2, with only its title and
				// description filled.
				this.handler.post(newItemInfoRunnable(item));
			}
		} else {
			// Items that are neither live nor assets are looked up by their uri.
			this.trackInfoTask = new TrackInfoLoader(newTagsCallback(item)).execute(item.uri);
		}
	}

	/** Shows a live stream's status: the song on air under the title, and the listener numbers. */
	void showTrackInfo(final AudioItem item, final PlaylistTrack track) {
		removeDialog(3);
		clearTrackInfoTask();
		final String separator = System.getProperty("line.separator");
		// Compared by reference, so only the shared empty track and null count as unknown.
		final boolean known = track != null && track != PlaylistTrack.empty();
		// With a song on air, the title reads item title, an empty line, then the song: the two
		// separators make that blank line.
		this.trackInfoTitle = known && track.getTitle().length() > 0 ? item.title + separator + separator + track.getTitle() : item.title;
		// Status, current and unique listeners, peak, maximum and bitrate, one per line; online
		// means status is nonzero.
		this.trackInfoShoutcast = !known ? "" : getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
				+ getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + separator
				+ getString(R.string.metadata_peak_listeners, track.peakListeners) + separator
				+ getString(R.string.metadata_max_listeners, track.maxListeners) + separator
				+ getString(R.string.metadata_bitrate, track.bitrate);
		// Cleared so nothing is left over from an earlier track's tags.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
		// Views that already exist are updated now; onPrepareDialog(2) fills them again.
		fillTrackInfoViews();
		this.showingTrackInfo = true;
		// Fill scrolls to the old offset, then this reset moves the info to its top.
		resetTrackInfoScroll();
		showDialog(2);
	}

	/** Drops the lookup that has ended, so cancelling dialog 3 no longer reaches it. */
	void clearTrackInfoTask() {
		// Also called from the progress dialog's cancel listener.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
	}

	/** Puts the track info into dialog 2's views; an empty part is hidden with its heading. */
	void fillTrackInfoViews() {
		if (this.trackInfoView == null) {
			return;
		}
		((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(this.trackInfoTitle);
		setTrackInfoPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
		setTrackInfoPart(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
		setTrackInfoPart(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
		setTrackInfoPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
		setTrackInfoPart(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
		((ScrollView) this.trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, this.trackInfoScrollY);
	}

	private void setTrackInfoPart(final int heading, final int line, final int text, final String value) {
		// Null or empty hides the heading, the divider line and the text together.
		final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		this.trackInfoView.findViewById(heading).setVisibility(visibility);
		this.trackInfoView.findViewById(line).setVisibility(visibility);
		((TextView) this.trackInfoView.findViewById(text)).setText(value);
		this.trackInfoView.findViewById(text).setVisibility(visibility);
	}

	/** A newly shown track info starts at its top. */
	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
		if (this.trackInfoView != null) {
			this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	/**
	 * Created once for each status lookup, so its result is tied to the item the lookup began
	 * with.
	 */
	static final class TrackInfoResultListener implements TrackInfoUrlLoader.OnResultListener {
		final Audio509777 owner;
		final AudioItem item;

		TrackInfoResultListener(final Audio509777 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(final PlaylistTrack playlistTrack) {
			// Null and empty results both show the dialog without status lines.
			this.owner.showTrackInfo(this.item, playlistTrack);
		}

		@Override
		public final void onError(final String url, final int status) {
			// Only the codes NO_STATUS_PAGE and NOT_A_STATUS_PAGE keep the stream's URL in
			// lastBadHtml. Other failures leave it untouched.
			switch (status) {
			case TrackInfoUrlLoader.NO_STATUS_PAGE:
			case TrackInfoUrlLoader.NOT_A_STATUS_PAGE:
				this.owner.lastBadHtml = url;
				break;
			}
		}
	}

	/**
	 * Receives the tags of an asset or http track lookup.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Audio509777 owner;
		final AudioItem item;

		TrackInfoLoadedCallback(final Audio509777 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is removed and the ended lookup dropped before dialog 2 opens. Title and
			// description always come from the item.
			this.owner.removeDialog(3);
			this.owner.clearTrackInfoTask();
			this.owner.trackInfoTitle = this.item.title;
			// A null result still opens the dialog, with artist, album and year blank.
			if (trackInfo != null) {
				this.owner.trackInfoArtist = trackInfo.artist;
				this.owner.trackInfoAlbum = trackInfo.album;
				this.owner.trackInfoYear = trackInfo.year;
			} else {
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.fillTrackInfoViews();
			// Same order as showTrackInfo: fill, set the flag, reset the scroll, then show.
			this.owner.showingTrackInfo = true;
			this.owner.resetTrackInfoScroll();
			this.owner.showDialog(2);
		}
	}

	/**
	 * Posted when the asset cannot be opened, so no lookup is running.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Audio509777 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(final Audio509777 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Shows the track info dialog without looked-up data. The fields match a successful load, with
		 * artist, album and year blank.
		 */
		@Override
		public final void run() {
			// Unlike the callback, the scroll is reset before the fill, so the fill itself scrolls
			// to 0.
			this.owner.removeDialog(3);
			this.owner.clearTrackInfoTask();
			this.owner.resetTrackInfoScroll();
			this.owner.trackInfoTitle = this.item.title;
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.fillTrackInfoViews();
			this.owner.showingTrackInfo = true;
			this.owner.showDialog(2);
		}
	}

	/**
	 * Posted when the chosen row had no item.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio509777 owner;

		TrackInfoErrorRunnable(final Audio509777 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Closes dialog 3 and tells the user the track info could not be fetched.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
