/*
 * Reports a live stream's status lookup back to Audio509779: a result goes to showTrackInfo with
 * the item the lookup began for, and a status-page error stores the URL in lastBadHtml.
 */
package com.mivorio.dev794332.app950522;

final class Audio509779_TrackInfoResultListener implements TrackInfoUrlLoader.OnResultListener
{
    @Override
    public final void onResult(PlaylistTrack track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int status)
    {
        // Only the statuses NO_STATUS_PAGE and NOT_A_STATUS_PAGE record the stream's URL as the last
        // bad one; every other error status is ignored.
        switch(status)
        {
        case TrackInfoUrlLoader.NO_STATUS_PAGE:
        case TrackInfoUrlLoader.NOT_A_STATUS_PAGE:
            owner.lastBadHtml = url;
            break;
        }
    }

	Audio509779_TrackInfoResultListener(Audio509779 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	final Audio509779 owner;
    final AudioItem item;
}
