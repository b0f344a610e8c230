package com.mivorio.dev794332.app950522;

final class Audio509777$17 implements TrackInfoCallback {
	final /* synthetic */ Audio509777 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio509777$17(final Audio509777 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and the retry stopped before dialog 2 opens. Title and description
		// always come from the item.
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoRetry();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.setupTrackInfoArt();
		this.this$0.showingTrackInfo = true;
		this.this$0.cancelShowMenuTimer();
		this.this$0.showDialog(2);
	}
}
