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
        Audio509784.access$5300(this.audio);
        Audio509784.access$5500(this.audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio509784.access$5100(this.audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
