package com.mivorio.dev794332.app950522;

final class Audio509780$17 implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the running lookup are cleared before the info fields are filled and
        // dialog 2 is shown.
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year set to empty
        // strings rather than null.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    Audio509780$17(Audio509780 audio509780, AudioItem audioitem) {
        owner = audio509780;
        item = audioitem;
    }

    final Audio509780 owner;
    final AudioItem item;
}
