package com.mivorio.dev794332.app950522;

final class Audio509784$17 implements TrackInfoCallback {
    Audio509784$17(Audio509784 this$0, AudioItem val$item) {
        this.audio = this$0;
        this.item = val$item;
    }

    final Audio509784 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        audio.removeDialog(3);
        this.audio.cancelTrackInfoRetry();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared. Title and description always come from the item, not the lookup.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setupTrackInfoArt();
        audio.showingTrackInfo = true;
        this.audio.cancelShowMenuTimer();
        audio.showDialog(2);
    }
}
