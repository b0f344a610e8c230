/*
 * Run by Audio509779 when no track info can be obtained: it removes progress dialog 3 and shows a
 * long toast.
 */
package com.mivorio.dev794332.app950522;

import android.widget.Toast;

final class Audio509779_TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio509779_TrackInfoErrorRunnable(Audio509779 activity) {
		owner = activity;
	}

	final Audio509779 owner;
}
