/*
 * Runnable for the failed track-info path of Audio452098. Only dialog 3 and a long toast are
 * involved; no track-info field changes.
 */
package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452098_TrackInfoErrorRunnable implements Runnable {
    final Audio452098 owner;

    Audio452098_TrackInfoErrorRunnable(Audio452098 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
        // Dialog 3 is dismissed before the failure toast, so it does not stay open.
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
