package com.mivorio.dev794332.app950522;

final class Audio509779$16     implements TrackInfoUrlLoader.OnResultListener
{
    @Override
    public final void onResult(PlaylistTrack track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int status)
    {
        // Only statuses -3 and -1 record the message as the last bad HTML; every other error status
        // is ignored.
        switch(status)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = message;
            break;
        }
    }

	Audio509779$16(Audio509779 audio, AudioItem audioitem) {
		super();		
		owner = audio;
		item = audioitem;
	}

	final Audio509779 owner;
    final AudioItem item;
}
