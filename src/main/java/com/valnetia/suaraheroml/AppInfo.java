/*
 * Resolves the application's display name, preferring the label's string resource and otherwise
 * loading the label from the package manager.
 */
package com.valnetia.suaraheroml;

import android.content.Context;

/**
 * The application's name, e.g. for the share text.
 */
public final class AppInfo {
    /** The resource id of the application label; 0 (never -1) when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        // A resId of 0 means there is no string resource, so the label is loaded from the
        // application info instead.
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
