package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452097_TrackInfoErrorRunnable implements Runnable
{
	final Audio452097 this$0;

	Audio452097_TrackInfoErrorRunnable(Audio452097 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 first, then reports the failure as a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
