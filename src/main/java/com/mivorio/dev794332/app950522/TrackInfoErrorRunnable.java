/*
 * Runnable that dismisses dialog 3 of the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev794332.app950522;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio509782 outer;

	TrackInfoErrorRunnable(Audio509782 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
