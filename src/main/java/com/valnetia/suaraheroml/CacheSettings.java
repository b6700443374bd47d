/*
 * Reads the external storage state afresh on every call, so the answers change as soon as storage
 * is mounted or removed; nothing is stored.
 */
package com.valnetia.suaraheroml;

import android.os.Environment;

/**
 * Cache switches. The app has no cache settings screen, so both follow the state of the external
 * storage that holds the cached files.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * True when the external storage is mounted, so cached files can be written and read.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when items left queued may be handed to the downloader again.
     */
    public static boolean isDownloadAllowed() {
        // Downloads have no switch of their own.
        return isStorageAvailable();
    }
}
