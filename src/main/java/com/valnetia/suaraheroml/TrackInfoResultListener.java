/*
 * Passes the outcome of a MetadataFetchTask for one AudioItem back to its owner. A StreamStatus
 * result goes to showTrackInfoAsync together with the item, while an error may record the failing
 * URL in owner.lastBadUrl.
 */
package com.valnetia.suaraheroml;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio452099 owner;
    final AudioItem item;

    TrackInfoResultListener(final Audio452099 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamStatus trackInfo) {
        // The result is passed on as received; showTrackInfoAsync decides what to display.
        this.owner.showTrackInfoAsync(this.item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 record the URL; any other code leaves owner.lastBadUrl as it was.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_NOT_PARSEABLE:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                this.owner.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
