package com.valnetia.suaraheroml;

import android.app.Activity;
import android.widget.Toast;

/**
 * Displays a generic error message if a screen (Audio452096, Audio452099, Audio452107) is unable
 * to load any information about a track.
 */
final class TrackInfoErrorRunnable
        implements Runnable {
    /** The screen that uses this {@code TrackInfoErrorRunnable} object */
    final Activity owner;

    /**
     * Constructs a new {@code TrackInfoErrorRunnable} object.
     *
     * @param audio the parent screen
     */
    TrackInfoErrorRunnable(final Activity audio) {
        super();
        // The owner also serves as the Context for the Toast. run() must execute on a thread that
        // can show UI, such as the owner's main thread.
        this.owner = audio;
    }

    /**
     * Closes the pop-up and displays the track info error.
     */
    @Override
    public final void run() {
        // Cancel the pop-up
        this.owner.removeDialog(3);
        // Display an error Toast message
        Toast.makeText(this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
