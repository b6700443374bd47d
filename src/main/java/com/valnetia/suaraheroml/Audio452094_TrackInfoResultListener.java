/*
 * Forwards a MetadataFetchTask result for one AudioItem to Audio452094.showTrackInfo. The URL from
 * certain errors is stored in lastBadUrl.
 */
package com.valnetia.suaraheroml;

/**
 * Hands the fetch result for one audio item back to its activity.
 */
final class Audio452094_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	final Audio452094 activity;
	/**
	 * The item the fetch was started for; it is passed back with the result.
	 */
	final AudioItem   item;

	Audio452094_TrackInfoResultListener(Audio452094 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(StreamStatus result) {
		
		activity.showTrackInfo(item, result);
	}

	@Override
	public void onError(String url, int code) {
		// only codes -3 and -1 keep the URL
		if (code != MetadataFetchTask.ERROR_NOT_PARSEABLE && code != MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			// Any other code leaves the previously stored value unchanged.
			return;
		}
		// Overwrites any earlier value, so only the latest such URL is kept.
		activity.lastBadUrl = url;
	}
}
