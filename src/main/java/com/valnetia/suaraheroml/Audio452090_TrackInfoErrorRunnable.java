package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452090_TrackInfoErrorRunnable implements Runnable
{
    final Audio452090 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio452090_TrackInfoErrorRunnable(Audio452090 audio452090)
    {
        this$0 = audio452090;
    }
}
