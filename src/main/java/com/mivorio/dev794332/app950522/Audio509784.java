/*
 * Runs Audio509777's whole flow on its own playlist by overriding its hooks: the manager class
 * whose static playlist it reads and writes, its four track arrays, its title, and the factories
 * for the track info helpers. Because managerPrefix and playlistFile use the runtime class name,
 * this screen's actions, broadcasts and saved file differ without being overridden. Its nested
 * helpers work just like the inherited ones, but they hold an Audio509784.
 */
package com.mivorio.dev794332.app950522;

import android.widget.Toast;

/**
 * The audio screen of Audio509777 on its own playlist, playlist manager and track-info helpers.
 */
public class Audio509784 extends Audio509777 {
	@Override
	Class<?> getManagerClass() {
		// The LOAD and EXPAND intents go to this manager, and the playlist is read back from it.
		return Audio509784_PlaylistManager.class;
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio509784_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio509784_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		// The order must match what expandPlaylist reads: files, titles, descriptions, types.
		return new int[] { R.array.Audio509784_track_files, R.array.Audio509784_track_titles,
				R.array.Audio509784_track_descriptions, R.array.Audio509784_track_types };
	}

	@Override
	int getTitleRes() {
		return R.string.Audio509784_activity_title;
	}

	@Override
	TrackInfoUrlLoader.OnResultListener newStatusListener(final AudioItem item) {
		// The name resolves to this class's nested TrackInfoResultListener, which hides the
		// inherited one of the same name.
		return new TrackInfoResultListener(this, item);
	}

	@Override
	TrackInfoCallback newTagsCallback(final AudioItem item) {
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newItemInfoRunnable(final AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	/**
	 * Created for each status lookup started by onPrepareDialog(3).
	 */
	static final class TrackInfoResultListener implements TrackInfoUrlLoader.OnResultListener {
		TrackInfoResultListener(Audio509784 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		final Audio509784 audio;
		final AudioItem item;

		@Override
		public final void onResult(PlaylistTrack result) {
			// Passes the requesting item along with the result.
			this.audio.showTrackInfo(this.item, result);
		}

		@Override
		public final void onError(String url, int status) {
			// Only NO_STATUS_PAGE and NOT_A_STATUS_PAGE keep the stream's URL in lastBadHtml. Other
			// failures are ignored here.
			if (status == TrackInfoUrlLoader.NO_STATUS_PAGE || status == TrackInfoUrlLoader.NOT_A_STATUS_PAGE) {
				this.audio.lastBadHtml = url;
			}
		}
	}

	/**
	 * Receives the tags of an asset or http track lookup.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		TrackInfoLoadedCallback(Audio509784 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		final Audio509784 audio;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown at the end.
			audio.removeDialog(3);
			this.audio.clearTrackInfoTask();
			this.audio.trackInfoTitle = this.item.title;
			// A null trackInfo leaves artist, album and year as empty strings rather than null.
			if (trackInfo != null) {
				this.audio.trackInfoArtist = trackInfo.artist;
				this.audio.trackInfoAlbum = trackInfo.album;
				this.audio.trackInfoYear = trackInfo.year;
			} else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			// Always cleared. Title and description always come from the item, not the lookup.
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			// The views are filled before the flag, the scroll reset and the show, in the same
			// order as showTrackInfo.
			this.audio.fillTrackInfoViews();
			audio.showingTrackInfo = true;
			this.audio.resetTrackInfoScroll();
			audio.showDialog(2);
		}
	}

	/**
	 * Posted when the asset cannot be opened.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		ShowTrackInfoRunnable(Audio509784 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		final Audio509784 audio;
		final AudioItem item;

		/**
		 * Shows the same dialog as the success callback, but only the item's title and description are
		 * filled and the other fields are empty.
		 */
		@Override
		public final void run() {
			audio.removeDialog(3);
			this.audio.clearTrackInfoTask();
			// The scroll is reset before the fill, so the fill scrolls straight to the top.
			this.audio.resetTrackInfoScroll();
			audio.trackInfoTitle = this.item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = this.item.description;
			this.audio.fillTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Posted when the chosen row had no item.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		TrackInfoErrorRunnable(Audio509784 audio) {
			this.audio = audio;
		}

		final Audio509784 audio;

		@Override
		public final void run() {
			// Only the progress dialog is removed; no track info dialog opens.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}
}
