package com.mivorio.dev794332.app950522;

final class Audio509777$18 implements Runnable {
	final /* synthetic */ Audio509777 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio509777$18(final Audio509777 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	/**
	 * Shows the track info dialog without looked-up data. The fields match a successful load, with
	 * artist, album and year blank.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoRetry();
		this.this$0.cancelShowMenuTimer();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.setupTrackInfoArt();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
