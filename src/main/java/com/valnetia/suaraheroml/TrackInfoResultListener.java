package com.valnetia.suaraheroml;

/**
 * Receives the outcome of a track metadata fetch for one item and passes it to the owning
 * activity.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio452099 owner;
    final AudioItem item;

    TrackInfoResultListener(final Audio452099 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        this.owner.showTrackInfoAsync(this.item, trackInfo);
    }

    @Override
    public final void onError(final String lastBad, final int fetchResult) {
        // Only results -3 and -1 record the URL; any other code leaves owner.lastBadUrl as it was.
        switch (fetchResult) {
            case -3:
            case -1:
                this.owner.lastBadUrl = lastBad;
                break;
            default:
                break;
        }
    }
}
