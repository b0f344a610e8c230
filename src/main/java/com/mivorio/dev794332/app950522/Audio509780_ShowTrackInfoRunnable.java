package com.mivorio.dev794332.app950522;

/**
 * Run by Audio509780 when a track's info cannot be looked up: it closes the progress dialog and
 * opens the track info dialog with only the item's title and description.
 */
final class Audio509780_ShowTrackInfoRunnable implements Runnable {

    @Override
    public final void run() {
        // Same steps as the no-result path of the track-info callback: only title and description
        // are filled, the rest empty, then the track info dialog opens.
        owner.removeDialog(Audio509780.DIALOG_PROGRESS);
        // Clearing loadTask and pendingItem forgets the ended lookup, and a zero scroll shows the
        // info from its top.
        owner.loadTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio509780.DIALOG_TRACK_INFO);
    }

    Audio509780_ShowTrackInfoRunnable(Audio509780 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio509780 owner;
    final AudioItem item;
}
