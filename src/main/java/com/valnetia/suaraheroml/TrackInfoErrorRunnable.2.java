package com.valnetia.suaraheroml;

import android.widget.Toast;

/**
 * Failure path for a track info request. It dismisses dialog 3 and shows a toast instead of the
 * info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio452099 owner;

    TrackInfoErrorRunnable(final Audio452099 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
