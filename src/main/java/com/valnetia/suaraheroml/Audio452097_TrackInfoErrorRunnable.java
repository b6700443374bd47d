/*
 * Runnable for the failed track-info path of Audio452097. It leaves every track-info field and the
 * showing flag as they were.
 */
package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452097_TrackInfoErrorRunnable implements Runnable
{
	final Audio452097 owner;

	Audio452097_TrackInfoErrorRunnable(Audio452097 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 first, then reports the failure as a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
