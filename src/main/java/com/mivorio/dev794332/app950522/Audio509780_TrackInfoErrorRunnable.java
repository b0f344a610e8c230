/*
 * Run by Audio509780 when no track info can be obtained; it uses the activity's named dialog
 * constants instead of numbers.
 */
package com.mivorio.dev794332.app950522;

import android.widget.Toast;

final class Audio509780_TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        // The progress dialog is closed first, then a long toast reports that no track info was obtained.
        owner.removeDialog(Audio509780.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio509780_TrackInfoErrorRunnable(Audio509780 activity) {
        owner = activity;
    }

    final Audio509780 owner;
}
