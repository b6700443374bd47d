/*
 * Listener for a MetadataFetchTask run for one AudioItem of Audio452098. Results go to
 * showTrackInfo with that item; certain errors store the URL in lastBadHtml.
 */
package com.valnetia.suaraheroml;

final class Audio452098_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio452098 owner;
    /**
     * The item the fetch was started for; it is returned with the result.
     */
    final AudioItem item;

    Audio452098_TrackInfoResultListener(Audio452098 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

        @Override
	public final void onResult(StreamStatus info) {
		// The item captured at creation is passed along, so the result is shown for the row that
		// asked for it.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL. Other codes are ignored.
        if (errorCode == MetadataFetchTask.ERROR_NOT_PARSEABLE || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            owner.lastBadHtml = url;
	}
}
