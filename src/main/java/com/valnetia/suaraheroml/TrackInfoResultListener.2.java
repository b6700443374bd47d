package com.valnetia.suaraheroml;

/**
 * Passes a fetched result to the host activity together with the item it was requested for.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	final Audio452107 hostActivity;
	final AudioItem audioItem;

	TrackInfoResultListener(Audio452107 hostActivity, AudioItem audioItem) {
		this.hostActivity = hostActivity;
		this.audioItem = audioItem;
	}

	@Override
	public void onResult(MetadataFetchResult trackInfo) {
		Audio452107.showTrackInfo(hostActivity, audioItem, trackInfo);
	}

	@Override
	public void onResponse(String response, int responseCode) {
		// Codes -1 and -3 keep the raw response in lastHtml. Code 0 and any other code are
		// ignored.
		switch (responseCode) {
			case 0:
				break;

			case -1:
			case -3:
				hostActivity.lastHtml = response;
				break;

		}
	}

}
