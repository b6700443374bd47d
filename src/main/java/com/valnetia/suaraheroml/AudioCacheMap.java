/*
 * Holds the offline cache's download state per source uri in a concurrent map, and builds the
 * storage paths of downloaded files. Every setter goes through itemFor, which creates a missing
 * CacheItem without losing one inserted at the same moment by another thread. It then calls
 * changed, which reports the item's state to the current statusListener. Reads never create
 * entries: an unknown uri gives CacheItem.empty(), or the uri itself when a path is asked for. The
 * listeners are transient, so a map read back from an index file has neither until they are set
 * again.
 */
package com.valnetia.suaraheroml;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items keyed by source uri. The setters create a missing item and tell statusListener of
 * the change. Serializable: the cache index files hold this map (listeners are not written).
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of file deletions done by the map.
     */
    public interface DeleteListener {
        void onDelete(String fromUri, String filePath, boolean deleted);
    }

    transient DeleteListener deleteListener;
    transient CacheConnectionTask.ItemStatusListener statusListener;

    // Read by the activities' sync tasks on background threads
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * True when the map holds a file path for the uri, as it does from startDownload on.
     */
    public boolean isTracked(String fromUri) {
        // A null uri is never looked up, since ConcurrentHashMap rejects null keys.
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && item.fileName.length() > 0;
    }

    public boolean hasEntry(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // Callers always get an item back, so an unknown uri reads as whatever CacheItem.empty()
        // holds.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        // Setting any field of a new uri adds an entry for it before the listener is told.
        itemFor(fromUri).state = state;
        changed(fromUri);
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
        changed(fromUri);
    }

    public void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
        changed(fromUri);
    }

    public void setPath(String fromUri, String path) {
        // A null path is stored as an empty one, which isTracked then reports as no file.
        itemFor(fromUri).fileName = path != null ? path : "";
        changed(fromUri);
    }

    /**
     * For a tracked uri, the path of its file ("" when it has none); any other string, such as a
     * CacheItem.fileName, is returned as it is. Never null.
     */
    public String getFilePath(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        if (item != null) {
            return item.fileName;
        }
        return fromUri != null ? fromUri : "";
    }

    /**
     * Downloaded audio goes to the app's folder on the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.valnetia.suaraheroml/cache/audio").getAbsolutePath();
    }

    /**
     * A new file in getDirectory() for the uri: the uri's hash, then the file name the uri gives.
     */
    public String createPath(String fromUri) {
        // Integer.toHexString prints the hash as unsigned, so a negative hash gives eight hex
        // digits. The hash prefix keeps apart uris whose guessed name is the same, such as two
        // URLs that both end in /song.mp3.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies the other map's items into this one; they replace items of the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects, and a
        // setter called on either map changes the item in both. No listener is told about merged
        // items.
        items.putAll(other.items);
    }

    private CacheItem itemFor(String fromUri) {
        // Trying get first avoids building a CacheItem when one exists. putIfAbsent settles a race
        // with another thread, so both threads end up with the same instance.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            CacheItem present = items.putIfAbsent(fromUri, item);
            if (present != null) {
                item = present;
            }
        }
        return item;
    }

    private void changed(String fromUri) {
        // The listener is read once into a local, so a listener cleared by another thread between
        // the check and the call is never dereferenced.
        CacheConnectionTask.ItemStatusListener listener = statusListener;
        if (listener != null) {
            // itemFor has just put an entry for this uri, so the get here is not null.
            listener.onStatusChanged(fromUri, items.get(fromUri).state);
        }
    }
}
