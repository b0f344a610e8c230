package com.mivorio.dev794332.app950522;

final class Audio509780$16 implements TrackInfoUrlLoader.OnResultListener {

    @Override
    public final void onResult(PlaylistTrack playlisttrack) {
        owner.showTrackInfo(item, playlisttrack);
    }

    @Override
    public final void onError(String s, int i) {
        // Only statuses -3 and -1 record the message as the last bad URL; every other error status
        // is ignored.
        switch(i) {
        case -3: 
        case -1: 
            owner.lastBadUrl = s;
            break;
        }
    }

    Audio509780$16(Audio509780 audio509780, AudioItem audioitem) {
        owner = audio509780;
        item = audioitem;
    }

    final Audio509780 owner;
    final AudioItem item;
}
