/*
 * Takes a tag lookup's result for one Audio509780 item and shows it in the track info dialog.
 * Title and description always come from the item, only artist, album and year come from the
 * result, and the status part is emptied.
 */
package com.mivorio.dev794332.app950522;

final class Audio509780_TrackInfoLoadedCallback implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog and the running lookup are cleared before the info fields are
        // filled and the track info dialog is shown.
        owner.removeDialog(Audio509780.DIALOG_PROGRESS);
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
        // Resetting the scroll before the dialog opens makes a new track's info start at its top.
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio509780.DIALOG_TRACK_INFO);
    }

    Audio509780_TrackInfoLoadedCallback(Audio509780 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio509780 owner;
    final AudioItem item;
}
