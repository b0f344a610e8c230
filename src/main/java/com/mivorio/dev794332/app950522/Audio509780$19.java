package com.mivorio.dev794332.app950522;

import android.widget.Toast;

final class Audio509780$19 implements Runnable {

    @Override
    public final void run() {
        // Dialog 3 is closed first, then a long toast reports that no track info was obtained.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio509780$19(Audio509780 audio509780) {
        owner = audio509780;
    }

    final Audio509780 owner;
}
