package com.mivorio.dev794332.app950522;

final class Audio509780$18 implements Runnable {

    @Override
    public final void run() {
        // Same steps as the no-result path of the track-info callback: only title and description
        // are filled, the rest empty, then dialog 2 opens.
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

    Audio509780$18(Audio509780 audio509780, AudioItem audioitem) {
        owner = audio509780;
        item = audioitem;
    }

    final Audio509780 owner;
    final AudioItem item;
}
