package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452104_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio452104 this$0;

    @Override
    public final void run()
    {
        // Only removes dialog 3 and shows a toast; no track-info fields change.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio452104_TrackInfoErrorRunnable(Audio452104 audio452104)
    {
        this$0 = audio452104;
    }
}
