/*
 * Listener for a MetadataFetchTask run for one item of Audio452101. A result goes to
 * showStatusPageInfo, not showTrackInfo, together with the item, and some errors keep the URL.
 */
package com.valnetia.suaraheroml;

/**
 * Forwards a fetch result to the activity together with the item this listener was made for.
 */
final class Audio452101_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio452101 owner;
    /**
     * The item this listener was built for; it is passed back with the result.
     */
    final AudioItem item;

    Audio452101_TrackInfoResultListener(Audio452101 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;

    }

    @Override
    public final void onResult(StreamStatus info) {
        // The result is passed to showStatusPageInfo, which this screen handles instead of
        // showTrackInfo.
        this.owner.showStatusPageInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // only the error codes -3 and -1 remember the URL
        switch(errorCode) {
            // -3 falls through into -1, so both codes reach the assignment after the switch. Every
            // other code returns first.
            case MetadataFetchTask.ERROR_NOT_PARSEABLE: {
            }
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE: {
                break;
            }
            default: {
                return;
            }
        }
        // Overwrites any earlier value, so lastUrl holds only the latest URL from these two codes.
        this.owner.lastUrl = url;
    }
}
