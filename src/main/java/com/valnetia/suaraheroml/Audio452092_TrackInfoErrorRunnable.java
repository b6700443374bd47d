/*
 * Runnable for the failed track-info path of Audio452092. It keeps only the activity it acts on
 * and changes none of the track-info fields.
 */
package com.valnetia.suaraheroml;

import android.widget.Toast;

/**
 * Failure path: closes the waiting dialog and reports the failure with a long toast.
 */
final class Audio452092_TrackInfoErrorRunnable implements Runnable {

	final Audio452092 activity;

	Audio452092_TrackInfoErrorRunnable(Audio452092 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	
		// clean up the waiting dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
