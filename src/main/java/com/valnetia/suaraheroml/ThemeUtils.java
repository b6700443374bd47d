/*
 * Resolves theme attributes of a context into resource ids and colours. Every colour helper goes
 * through color, which reads one attribute with obtainStyledAttributes and returns the caller's
 * fallback when the theme leaves it unset. getThemedContext wraps a context in another theme, so
 * the same helpers can read that theme's values instead.
 */
package com.valnetia.suaraheroml;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from theme attributes, e.g. the text colours of the toolbar theme.
 */
public final class ThemeUtils {
    /** The resource id an attribute of the context's theme refers to, or 0 if it is unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed down
        // to the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        // With a fallback of 0, an unset primary text colour comes back as transparent.
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour attribute of the context's theme, or 0 if it is unset. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** Accepts a colour or a colour state list (its default colour). */
    private static int color(Context context, int attr, int fallback) {
        // The TypedArray is recycled in finally, so it goes back to the pool even when getColor
        // throws because the attribute is not a colour.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
