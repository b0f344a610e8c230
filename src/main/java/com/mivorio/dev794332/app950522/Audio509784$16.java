package com.mivorio.dev794332.app950522;

final class Audio509784$16 implements TrackInfoUrlLoader.OnResultListener {
    Audio509784$16(Audio509784 this$0, AudioItem val$item) {
        this.audio = this$0;
        this.item = val$item;
    }

    final Audio509784 audio;
    final AudioItem item;

    @Override
    public final void onResult(PlaylistTrack result) {
        // Passes the requesting item along with the result.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String errorMessage, int fromErrorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other failures are ignored here.
        if (fromErrorCode == -3 || fromErrorCode == -1) {
            this.audio.lastBadHtml = errorMessage;
        }
    }
}
