/*
 * Plain mutable record with public fields and no logic; its fixed serialVersionUID lets a stored
 * index be read back while the fields stay compatible.
 */
package com.valnetia.suaraheroml;

import java.io.Serializable;

/**
 * Cache record of one source uri: its state, whether its file is downloaded, and that file's path.
 * Kept in an AudioCacheMap and written with it to the cache index file.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Absolute path of the cached file, "" when none has been set.
     */
    public String fileName = "";
    /**
     * Saved playback position.
     */
    public int progress;

    /**
     * A new record: state NONE, not downloaded, empty fileName, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
