package com.mivorio.dev794332.app950522;

final class Audio509784$18 implements Runnable {
    Audio509784$18(Audio509784 this$0, AudioItem val$item) {
        audio = this$0;
        item = val$item;
    }

    final Audio509784 audio;
    final AudioItem item;

    /**
     * Shows the same dialog as the success callback, but only the item's title and description are
     * filled and the other fields are empty.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        this.audio.cancelTrackInfoRetry();
        this.audio.cancelShowMenuTimer();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        this.audio.setupTrackInfoArt();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
