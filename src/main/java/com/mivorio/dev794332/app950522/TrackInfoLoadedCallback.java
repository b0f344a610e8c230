/*
 * On receiving track info, dismisses dialog 3, clears the activity's pending task and item, fills
 * its track-info fields from the item and the result, then shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev794332.app950522;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioItem audioItem;
	final Audio509782 outer;

	TrackInfoLoadedCallback(Audio509782 activity, AudioItem item)
	{
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.currentTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
