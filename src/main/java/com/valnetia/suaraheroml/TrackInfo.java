/*
 * Copies the artist, album and year tags from a prepared MediaMetadataRetriever into final fields,
 * so the retriever can be released right after; StreamInfoTask builds it this way.
 */
package com.valnetia.suaraheroml;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file; a tag the file lacks is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
