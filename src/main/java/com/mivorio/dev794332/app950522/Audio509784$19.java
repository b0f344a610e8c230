package com.mivorio.dev794332.app950522;

import android.widget.Toast;

final class Audio509784$19 implements Runnable {
    Audio509784$19(Audio509784 this$0) {
        audio = this$0;
    }

    final Audio509784 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
