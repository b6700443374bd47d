/*
 * Models a playlist as a fixed item list plus navigation state: a current index, an optional
 * shuffled play order, and the shuffle and repeat modes. PlaylistExpander collects items and
 * descriptive fields, and build() copies them into a Playlist; PlaylistLoader writes a built
 * playlist to JSON and reads it back, restoring the index and play order. Navigation maps play
 * positions to item indexes through indexAt() and back through currentPosition(), so next() and
 * previous() work the same way in both modes.
 */
package com.valnetia.suaraheroml;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a current index and the shuffle and repeat modes. A playlist's id
 * is the asset folder literal its activity sets ("Audio4520xx/playlist_..."), so a copy built or
 * expanded elsewhere compares equal by id. The item list never changes after building, so worker
 * threads may read it.
 */
public class Playlist {

    /**
     * SHUFFLE follows the order list; SEQUENTIAL ignores that list but keeps it, so switching back
     * to SHUFFLE reuses the same draw.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK affects only COMPLETION advances; ALL_TRACKS makes next() and previous() wrap at
     * both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Saved by name; a name missing from the enum makes toPlaylist() fail with an IOException.
     */
    public enum PlaylistOrigin { AUTOMATIC }

    /** MANUAL is a user's next; COMPLETION is the end of a track, which repeat one replays. */
    public enum AdvanceReason { MANUAL, COMPLETION }

    public String id;
    public String title;
    public String folder;
    public String ownerClassName;
    public PlaylistOrigin origin;
    /**
     * The modes and state are volatile, so a change made on one thread is seen by navigation
     * running on another.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither build() nor the loader sets this, so every built or loaded playlist starts Stopped.
     */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Descriptive fields that the playlist managers carry over to an expanded copy.
    public String author;
    /**
     * PlaylistLoader.save() writes none of these descriptive fields, so a playlist read back from
     * a file has them all null until they are set again.
     */
    public String description;
    public String category;
    public String imageUrl;
    public String version;
    public String date;
    public String license;
    public String language;
    public String extras;
    public String source;
    public String format;
    public String info;
    public String urlPrefix;
    public String imagesPath;
    public String imagesAssetPath;
    public String nameSuffix;
    public String cacheKey;

    /**
     * Copied into an unmodifiable list at construction, so later changes to the expander's list
     * never reach it, and indexes held in currentIndex and order stay valid.
     */
    private final List<AudioItem> items;
    /** Play order of the item indexes in SHUFFLE mode; null until the first shuffle. */
    private volatile List<Integer> order;
    private volatile int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * A list is expandable when any track is remote or a live stream: those live on servers and
     * may change, so the list is expanded by its PlaylistManager, saved, reloaded while fresh and
     * re-expanded on refresh. A list of assets only is fixed and is built at once.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        int count = res.getStringArray(filesArrayRes).length;
        // Both arrays are read up to the files count, so types must be at least that long; an
        // empty files array gives false, and three assets followed by a stream gives true at i =
        // 3.
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.of(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before the activities' identity check of two playlists; nothing needs preparing. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an out-of-range index and for an item whose uri is null.
        return (item != null) ? item.uri : null;
    }

    /** -1 when there is no current item. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even an item with a null uri; when uris repeat the
            // first match wins.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        // A playlist with a null id never matches, not even itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same tracks come in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares play order, not list order: with shuffle on, each position goes through
        // indexAt() on both sides, so the same items drawn in different orders differ.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int k = 0; k < size(); k++) {
            if (!AudioItem.areSame(items.get(indexAt(k)), other.items.get(other.indexAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE mode that starts with the current item. */
    public void shuffle() {
        // Builds 0..n-1, shuffles it, then moves the current index to the front; for example, with
        // current 2 and a draw of [3,2,0,1], the order becomes [2,3,0,1], so next() continues from
        // the track now playing.
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        // Assigned in one write to the volatile field, so readers see either the old order or the
        // complete new one, never a partly built list.
        order = newOrder;
    }

    /**
     * Moves to the next item of the play order. At the end of the list only repeat all wraps to
     * the start; a track that ends under repeat one stays current. Returns false when the index
     * stays because the list ended.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list never moves and reports false.
        if (items.isEmpty()) {
            return false;
        }
        // Repeat one holds only with a current track; with index -1 it falls through and starts at
        // position 0.
        if ((reason == AdvanceReason.COMPLETION) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }
        // currentPosition() is -1 without a current item, so k becomes 0; with three items and the
        // current one at position 2, k = 3 equals the size, and only ALL_TRACKS wraps to position
        // 0.
        int k = currentPosition() + 1;
        if (k == items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            k = 0;
        }
        // The position is turned back into an item index, so currentIndex always names an item,
        // never a play position.
        currentIndex = indexAt(k);
        return true;
    }

    /** Moves to the previous item of the play order; only repeat all wraps to the end. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = currentPosition();
        // Without a current item previous() starts at position 0 rather than wrapping; from
        // position 0, k is -1, which wraps to the last position only under ALL_TRACKS.
        int k = (position < 0) ? 0 : position - 1;
        if (k < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            k = items.size() - 1;
        }
        currentIndex = indexAt(k);
        return true;
    }

    /** Item index at play position k; the play order is the list order until shuffled. */
    private int indexAt(int k) {
        // Read once into a local, so a concurrent shuffle() cannot swap the list between the null
        // check and get().
        List<Integer> shuffled = order;
        return ((shuffleMode == ShuffleMode.SHUFFLE) && (shuffled != null)) ? shuffled.get(k) : k;
    }

    /** Play position of the current item or -1; SHUFFLE without an order draws one first. */
    private int currentPosition() {
        // Drawing lazily here lets a switch to SHUFFLE work without a prior shuffle() call, and
        // puts the current item at position 0.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (order == null)) {
            shuffle();
        }
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        List<Integer> shuffled = order;
        // An order that lacks the current index yields -1 from indexOf, so navigation then
        // restarts at position 0.
        return ((shuffleMode == ShuffleMode.SHUFFLE) && (shuffled != null))
                ? shuffled.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Builds playlists: an activity sets the folder and modes and fills it from its resource
     * arrays at once; a PlaylistManager expands the arrays on its worker thread, where cancel() from
     * another thread stops it.
     */
    public static class PlaylistExpander {
        /**
         * These fields mirror Playlist's and are copied one by one in build(); a field added on
         * one side needs a line there too.
         */
        public String id;
        public String title;
        public String folder;
        public String ownerClassName;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String author;
        public String description;
        public String category;
        public String imageUrl;
        public String version;
        public String date;
        public String license;
        public String language;
        public String extras;
        public String source;
        public String format;
        public String info;
        public String urlPrefix;
        public String imagesPath;
        public String imagesAssetPath;
        public String nameSuffix;
        public String cacheKey;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the loop in expand().
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** For an activity; the context is not kept. */
        public PlaylistExpander(Context context) {
        }

        /** For a PlaylistManager: the id is the asset folder, which the expanded copy keeps. */
        public PlaylistExpander(String id, String title) {
            // The folder doubles as the id, so build() yields the same id either way.
            this.id = id;
            this.title = title;
            this.folder = id;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The four arrays are parallel; titles, descriptions and types must be at least as
            // long as files, or expand() throws ArrayIndexOutOfBoundsException.
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds one item per entry of the four parallel arrays, until cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Items are appended, not replaced, so calling expand() twice adds every entry twice.
            state = PlaylistLoader.LoadState.RUNNING;
            // Cancel is checked before each item, so a cancelled expand keeps the items added so
            // far and its state stays CANCELLED rather than DONE.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.of(types[i])));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(items);
            // When id is unset the folder becomes the id; if both are null, hasSameId() never
            // matches the playlist.
            playlist.id = (id != null) ? id : folder;
            playlist.title = title;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.origin = origin;
            // The built playlist starts with no current item and no shuffle order; calling build()
            // again gives an independent copy of the same items.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.date = date;
            playlist.license = license;
            playlist.language = language;
            playlist.extras = extras;
            playlist.source = source;
            playlist.format = format;
            playlist.info = info;
            playlist.urlPrefix = urlPrefix;
            playlist.imagesPath = imagesPath;
            playlist.imagesAssetPath = imagesAssetPath;
            playlist.nameSuffix = nameSuffix;
            playlist.cacheKey = cacheKey;
            return playlist;
        }

        public void cancel() {
            // Overwrites any state, even DONE, so isFinished() turns false after a late cancel.
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isFinished() {
            return state == PlaylistLoader.LoadState.DONE;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. The file holds the time
     * it was saved, which open() makes available as timestamp before toPlaylist() builds it.
     */
    public static class PlaylistLoader {

        /**
         * Shared with PlaylistExpander; FAILED is set only by the loader's own operations.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a running open(). */
        public volatile LoadState state = LoadState.PENDING;
        /** Milliseconds since the epoch when the opened file was saved. */
        public long timestamp;

        /**
         * The playlist save() writes; only the one-argument constructor sets it.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept from open() for toPlaylist(), so open() must come first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void open(Context context, String file) throws IOException {
            // RUNNING is set before the file is opened, so a missing file also ends in FAILED
            // through the catch.
            state = LoadState.RUNNING;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(file), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                for (String line; (line = in.readLine()) != null; ) {
                    // Checked per line: a cancelled read returns without parsing or setting
                    // timestamp, and the state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                // A file without a timestamp raises a JSONException and fails like a corrupt one.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are wrapped, so callers handle one exception type;
                // FileNotFoundException passes through unchanged as an IOException subclass.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // A cancel that arrives after parsing keeps CANCELLED, even though json and timestamp
            // are already set.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /** Builds the playlist that open() read. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<>();
                // The keys items, type, shuffleMode, repeatMode and currentIndex throw when
                // absent; the others go through text() and come back null.
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"),
                            text(o, "description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.album = text(o, "album");
                    item.artist = text(o, "artist");
                    item.year = text(o, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = text(json, "id");
                p.title = text(json, "title");
                p.folder = text(json, "folder");
                p.ownerClassName = text(json, "ownerClassName");
                p.origin = json.has("origin") ? PlaylistOrigin.valueOf(json.getString("origin")) : null;
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // An index outside the list acts as no current item: getCurrentItem() returns null
                // and next() starts at position 0.
                p.currentIndex = json.getInt("currentIndex");
                // optJSONArray gives null for a missing key, so a playlist saved without a shuffle
                // order keeps order null and draws a new one when needed.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    List<Integer> list = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        list.add(order.getInt(i));
                    }
                    p.order = list;
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name and keeps it readable only by
            // this app.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                Playlist p = playlist;
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    // type is written by enum name and read back with valueOf, so renaming a
                    // TrackType constant makes older files fail to load.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year)
                            .put("type", item.type.name()));
                }
                // org.json drops a key whose value is null, so a null field, origin or order is
                // left out of the file rather than written as null; text() and optJSONArray then
                // read it back as null. The timestamp is taken at write time, so any age measured
                // from it counts from the last save.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("items", items)
                        .put("id", p.id)
                        .put("title", p.title)
                        .put("folder", p.folder)
                        .put("ownerClassName", p.ownerClassName)
                        .put("origin", (p.origin != null) ? p.origin.name() : null)
                        .put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.currentIndex)
                        .put("order", (p.order != null) ? new JSONArray(p.order) : null);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // Reached only after try-with-resources has closed the stream without error, so DONE
            // means the whole file was written.
            state = LoadState.DONE;
        }

        /** A string value, or null when the key is absent. */
        private static String text(JSONObject json, String key) {
            // For a key that is present, optString gives the value's string form.
            return json.optString(key, null);
        }
    }
}
