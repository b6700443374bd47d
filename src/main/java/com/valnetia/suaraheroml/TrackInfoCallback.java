package com.valnetia.suaraheroml;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the UI thread.
 */
public interface TrackInfoCallback {
    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
