/*
 * Runnable for the failed track-info path of Audio452104. It removes dialog 3 and reports the
 * failure with a long toast.
 */
package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452104_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio452104 owner;

    @Override
    public final void run()
    {
        // Only removes dialog 3 and shows a toast; no track-info fields change.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio452104_TrackInfoErrorRunnable(Audio452104 owner)
    {
        this.owner = owner;
    }
}
