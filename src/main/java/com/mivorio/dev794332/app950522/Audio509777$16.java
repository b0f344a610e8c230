package com.mivorio.dev794332.app950522;

final class Audio509777$16 implements TrackInfoUrlLoader.OnResultListener {
	final /* synthetic */ Audio509777 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio509777$16(final Audio509777 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(final PlaylistTrack playlistTrack) {
		this.this$0.showTrackInfo(this.val$item, playlistTrack);
	}

	@Override
	public final void onError(final String lastBadHtml, final int n) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other failures leave it
		// untouched.
		switch (n) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = lastBadHtml;
			break;
		}
	}
}
