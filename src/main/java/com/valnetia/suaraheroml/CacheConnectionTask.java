/*
 * Declares only the callback that reports a cache item's new state together with its source uri.
 */
package com.valnetia.suaraheroml;

/**
 * Implemented by AudioCacheService; activities keep the task that waits on the cache connection
 * under this type.
 */
public interface CacheConnectionTask {
    /**
     * Told of every change to a cache item.
     */
    interface ItemStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
