/*
 * Holds one snapshot of a stream server's listener counts, bitrate and current song, all fixed
 * when it is built. The shared EMPTY instance stands for missing data. Its numbers are all 0 and
 * its title is empty, so only a comparison by identity tells it apart from a real reading that
 * happens to be all zeros. The title is private and read through getSongTitle.
 */
package com.valnetia.suaraheroml;

/**
 * The values of a SHOUTcast server's status page (7.html). status is 0 while the source is off
 * the air.
 */
public class StreamStatus {
    /**
     * Built once with zero counts and an empty title, so its getSongTitle also never returns null.
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments in the page's order. */
    StreamStatus(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance that means "no stream data"; callers compare it by identity. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
