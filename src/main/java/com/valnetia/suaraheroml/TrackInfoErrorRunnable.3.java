package com.valnetia.suaraheroml;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio452107 hostActivity;

	TrackInfoErrorRunnable(Audio452107 activity) {
		this.hostActivity = activity;
	}

	@Override
	public void run() {
		hostActivity.removeDialog(3);
		Toast.makeText(hostActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
