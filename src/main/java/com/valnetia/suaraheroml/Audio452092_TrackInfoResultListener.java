/*
 * Forwards a MetadataFetchTask result for one AudioItem to Audio452092.showTrackInfo. The URL from
 * certain errors is stored in lastBadHtml.
 */
package com.valnetia.suaraheroml;

/**
 * Hands the fetch result for one audio item back to its activity.
 */
final class Audio452092_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	final Audio452092 activity;
	/**
	 * The item the fetch was started for; it is passed back with the result.
	 */
	final AudioItem   item;

	Audio452092_TrackInfoResultListener(Audio452092 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(StreamStatus result) {
		
		activity.showTrackInfo(item, result);
	}

	@Override
	public void onError(String url, int code) {
		// only codes -3 and -1 keep the url
		if (code != MetadataFetchTask.ERROR_NOT_PARSEABLE && code != MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			// Any other code leaves the previously stored detail unchanged.
			return;
		}
		// Overwrites any earlier value, so only the latest such URL is kept.
		activity.lastBadHtml = url;
	}
}
