/*
 * Is posted to the handler when dialog 3 is prepared with no pending track. It removes that
 * progress dialog and shows a long toast saying that track info could not be got.
 */
package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452106_TrackInfoErrorRunnable implements Runnable {
	final Audio452106 owner;
	
	Audio452106_TrackInfoErrorRunnable(final Audio452106 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
