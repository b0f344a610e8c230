package com.mivorio.dev794332.app950522;

/**
 * Shows the dialog from the item alone, with every looked-up field blank. It resets the dialog's
 * scroll before filling the fields.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem audioItem;
	final Audio509782 outer;

	ShowTrackInfoRunnable(Audio509782 activity, AudioItem item)
	{
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.currentTask = null;
		outer.pendingItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
