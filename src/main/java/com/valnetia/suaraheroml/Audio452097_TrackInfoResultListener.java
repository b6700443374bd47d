package com.valnetia.suaraheroml;

/**
 * Receives the track details fetched for the selected AudioItem.
 *
 */
final class Audio452097_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Audio452097 this$0;
	final AudioItem val$a;

	Audio452097_TrackInfoResultListener(Audio452097 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onError(String data, int callType)
	{
		// Only call types -3 and -1 keep the returned data in lastBadHtml; other errors are
		// dropped.
		if (callType == -3 || callType == -1)
		{	// Failed to get results; keep the returned data
			this$0.lastBadHtml = data;
		}
	}


	@Override
	public final void onResult(TrackInfo2 result)
	{
		// Hands the result on together with the AudioItem this listener was created for.
		this$0.showTrackInfo(val$a, result);
	}

}
