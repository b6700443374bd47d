/*
 * Runnable for the failed track-info path of Audio452101. It removes dialog 3 and shows a long
 * toast, and changes no track-info field.
 */
package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452101_TrackInfoErrorRunnable implements Runnable {
    final Audio452101 owner;

    Audio452101_TrackInfoErrorRunnable(Audio452101 activity) {
        this.owner = activity;

    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
