package com.valnetia.suaraheroml;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: the app is built without an ad network, so no ad is loaded and the
 * ad layout stays empty.
 */
public final class AdLoader {
    /** Would load an ad into adLayout (which may be null); does nothing. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads; does nothing. */
    public static void refresh() {
    }
}
