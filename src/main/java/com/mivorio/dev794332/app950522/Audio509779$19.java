package com.mivorio.dev794332.app950522;

import android.widget.Toast;

final class Audio509779$19 implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is closed first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio509779$19(Audio509779 audio509779) {
		owner = audio509779;
	}

	final Audio509779 owner;
}
