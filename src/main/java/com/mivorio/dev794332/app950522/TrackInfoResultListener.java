/*
 * Bridges a track-info URL lookup back to the activity: a result is handed with the stored item to
 * showTrackInfo, while errors leave the dialog state untouched.
 */
package com.mivorio.dev794332.app950522;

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
	public final void onError(String url, int status)
	{
		// only the error codes NO_STATUS_PAGE and NOT_A_STATUS_PAGE keep the failing stream's URL
		if (status == TrackInfoUrlLoader.NO_STATUS_PAGE ||
		status == TrackInfoUrlLoader.NOT_A_STATUS_PAGE)
		{
			outer.lastBadHtml = url;
		}
	}
}
