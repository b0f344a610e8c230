package com.mivorio.dev794332.app950522;

import android.widget.Toast;

final class Audio509777$19 implements Runnable {
	final /* synthetic */ Audio509777 this$0;

	Audio509777$19(final Audio509777 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user the track info could not be fetched.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
