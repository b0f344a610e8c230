/*
 * Takes a tag lookup's result for one Audio509779 item and shows it in dialog 2. Title and
 * description always come from the item, only artist, album and year come from the result, and the
 * status part is emptied.
 */
package com.mivorio.dev794332.app950522;

final class Audio509779_TrackInfoLoadedCallback implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the running lookup are cleared before the info fields are filled and
        // dialog 2 is shown.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.gettingTrackInfo = null;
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
        // Resetting the scroll before showDialog(2) makes a new track's info start at its top
        // instead of at the last offset.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    Audio509779_TrackInfoLoadedCallback(Audio509779 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio509779 owner;
    final AudioItem item;
}
