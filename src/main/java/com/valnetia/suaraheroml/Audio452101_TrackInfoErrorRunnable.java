package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452101_TrackInfoErrorRunnable implements Runnable {
    final Audio452101 this$0;

    Audio452101_TrackInfoErrorRunnable(Audio452101 activity) {
        this.this$0 = activity;

    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
