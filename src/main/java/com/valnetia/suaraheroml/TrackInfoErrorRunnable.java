package com.valnetia.suaraheroml;

import android.widget.Toast;

/**
 * Displays a generic error message if Audio452096 is unable to load any information
 * about a track.
 */
final class TrackInfoErrorRunnable
        implements Runnable {
    /** The {@link Audio452096} object that uses this {@code TrackInfoErrorRunnable} object */
    final Audio452096 owner;

    /**
     * Constructs a new {@code TrackInfoErrorRunnable} object.
     *
     * @param audio the parent {@link Audio452096} owner object
     */
    TrackInfoErrorRunnable(final Audio452096 audio) {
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
