/*
 * Listener for a MetadataFetchTask run for one AudioItem of Audio452097. Results go to
 * showTrackInfo with that item, and some errors store the URL.
 */
package com.valnetia.suaraheroml;

/**
 * Receives the track details fetched for the selected AudioItem.
 *
 */
final class Audio452097_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Audio452097 owner;
	/**
	 * The item the fetch belongs to; it is passed back with each result.
	 */
	final AudioItem item;

	Audio452097_TrackInfoResultListener(Audio452097 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the URL in lastBadHtml; other errors are
		// dropped.
		if (errorCode == MetadataFetchTask.ERROR_NOT_PARSEABLE || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
		{	// Failed to get results; keep the URL
			// Each such error overwrites the earlier URL, so only the latest one is kept.
			owner.lastBadHtml = url;
		}
	}


	@Override
	public final void onResult(StreamStatus result)
	{
		// Hands the result on together with the AudioItem this listener was created for.
		owner.showTrackInfo(item, result);
	}

}
