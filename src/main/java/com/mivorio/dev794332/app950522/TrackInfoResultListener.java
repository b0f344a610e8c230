package com.mivorio.dev794332.app950522;

/**
 * Keeps the item the lookup was started for, so the result is shown against that item.
 */
final class TrackInfoResultListener implements TrackInfoUrlLoader.OnResultListener
{
	final AudioItem audioItem;
	final Audio509782 outer;

	TrackInfoResultListener(Audio509782 activity, AudioItem item)
	{
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onResult(final PlaylistTrack result)
	{
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String html, int status)
	{
		// only the error codes -3 and -1 keep the failing response
		if (status == -3 ||
		status == -1)
		{
			outer.lastBadHtml = html;
		}
	}
}
