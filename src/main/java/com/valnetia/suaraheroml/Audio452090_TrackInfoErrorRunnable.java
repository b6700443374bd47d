/*
 * Runnable for the failed track-info path of Audio452090. It removes dialog 3 and shows a long
 * toast, and changes no track-info field.
 */
package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452090_TrackInfoErrorRunnable implements Runnable
{
    final Audio452090 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio452090_TrackInfoErrorRunnable(Audio452090 owner)
    {
        this.owner = owner;
    }
}
