/*
 * Run by Audio509779 when a track's info cannot be looked up: it closes progress dialog 3 and
 * opens dialog 2 with only the item's title and description.
 */
package com.mivorio.dev794332.app950522;

final class Audio509779_ShowTrackInfoRunnable implements Runnable {

    @Override
    public final void run() {
        // Same steps as the no-result path of the track-info callback: only title and description
        // are filled, the rest empty, then dialog 2 opens.
        owner.removeDialog(3);
        // Clearing infoTask and gettingTrackInfo forgets the ended lookup, and a zero scroll shows
        // the info from its top.
        owner.infoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio509779_ShowTrackInfoRunnable(Audio509779 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio509779 owner;
    final AudioItem item;
}
