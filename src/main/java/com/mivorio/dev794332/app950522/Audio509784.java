package com.mivorio.dev794332.app950522;

/**
 * The audio screen of Audio509777 on its own playlist, playlist manager and track-info helpers.
 */
public class Audio509784 extends Audio509777 {
	@Override
	Class<?> getManagerClass() {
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
		return new int[] { R.array.Audio509784_track_files, R.array.Audio509784_track_titles,
				R.array.Audio509784_track_descriptions, R.array.Audio509784_track_types };
	}

	@Override
	int getTitleRes() {
		return R.string.Audio509784_activity_title;
	}

	@Override
	TrackInfoUrlLoader.OnResultListener newStatusListener(final AudioItem item) {
		return new Audio509784$16(this, item);
	}

	@Override
	TrackInfoCallback newTagsCallback(final AudioItem item) {
		return new Audio509784$17(this, item);
	}

	@Override
	Runnable newItemInfoRunnable(final AudioItem item) {
		return new Audio509784$18(this, item);
	}

	@Override
	Runnable newFailureRunnable() {
		return new Audio509784$19(this);
	}
}
