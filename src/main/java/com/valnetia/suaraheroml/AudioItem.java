/*
 * Describes one playlist track by its uri, display texts and TrackType. Two items are the same
 * track when uri and type match, which isSameAs checks and areSame also checks when either side is
 * null. album, artist and year are the only mutable fields and are set after construction. The
 * Parcelable methods write the seven fields in a fixed order, and CREATOR reads them back in that
 * same order, restoring the type from its enum name.
 */
package com.valnetia.suaraheroml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable because it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named in the track-types arrays as "asset", "remote" or "live": a
     * file bundled under the playlist's asset folder, a file on a server (it can be downloaded),
     * or a live stream on a server.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** Reads a value of a track-types array; anything else throws IllegalArgumentException. */
        static TrackType of(String name) {
            // Trimming and upper-casing in the US locale means " live" and "Live" both give LIVE,
            // whatever the device's locale, so a dotted or dotless i in some locales cannot break
            // the match.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its uri is null, so isSameAs is false against every item, this one included; only areSame's
     * reference check matches it with itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** Asset path relative to the playlist folder, or the URL of a remote file or stream. */
    public final String uri;
    public final String title;
    public final String description;
    public String album;
    public String artist;
    public String year;
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item" instance; it is the same track as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null against an item does not.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    /** Same track: same location and type. */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri) && (type == other.type);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a URL that others can open, so sharing appends it. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** A remote file, which the offline cache can download; live streams cannot be. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type goes in by its name and comes back through valueOf. Adding a field means
        // inserting it at the same position here and in createFromParcel.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // The constructor takes only the final fields, so the three tag strings are read into
            // locals first and assigned afterwards, keeping the read order equal to the write
            // order.
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
