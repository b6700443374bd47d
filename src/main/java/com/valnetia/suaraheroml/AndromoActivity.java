/*
 * Abstract base activity for the sound-list screens. onCreate runs the platform setup and then the
 * subclass's setContentView hook, so every subclass must supply its layout through that hook.
 * Subclasses also give analytics title and type strings and their parent class names. The other
 * hooks return fixed answers (no custom window colour, not a detail screen, parent not reachable,
 * toolbar on) or do nothing, so a subclass overrides only what differs.
 */
package com.valnetia.suaraheroml;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the sound-list screens. It sets the subclass's layout right after super.onCreate and
 * keeps the theme's own action bar for the title. The app has no parent screen, so there is no Up
 * navigation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the activity names a parent screen. The theme name does not change the answer.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String themeName) {
            // True exactly when the parent array has at least one entry; an empty array gives
            // false, and a null array would throw here.
            return activity.getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only after super.onCreate, which AppCompatActivity needs before content is set.
        setContentView();
    }

    /** Sets the subclass's layout; called by onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The class names of the parent screens. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Default false; a subclass that colours its own window returns true.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A later ad load; subclasses load their ad after calling this. */
    public void onDelayedAdLoad() {
    }

    /** A colour of -1 means none. Nothing supplies a swatch yet. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The last step of the subclasses' onCreateOptionsMenu(Menu), which has already inflated the
     * menu; true shows it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The inflater, menu and flag are all ignored here; the result is always true.
        return true;
    }
}
