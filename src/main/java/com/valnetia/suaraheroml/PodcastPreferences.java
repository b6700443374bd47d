/*
 * Answers the player type for a context; the context is ignored, so every caller gets STREAM.
 */
package com.valnetia.suaraheroml;

import android.content.Context;

/** Player settings; the app offers no choice, so the player type is always STREAM. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
