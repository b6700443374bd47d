package com.valnetia.suaraheroml;

/**
 * Receives the track details fetched for the selected AudioItem.
 *
 */
final class Audio452097$16 implements MetadataFetchTask.ResultListener
{
	final Audio452097 this$0;
	final AudioItem val$a;

	Audio452097$16(Audio452097 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTransferError(String data, int callType)
	{
		// Only call types -3 and -1 keep the returned data in lastBadHtml; other errors are
		// dropped.
		if (callType == -3 || callType == -1)
		{	// Failed to get results; keep the returned data
			this$0.lastBadHtml = data;
		}
	}


	@Override
	public final void onTransferResult(TrackInfo2 result)
	{
		// Hands the result on together with the AudioItem this listener was created for.
		Audio452097.access$3300(this$0, val$a, result);
	}

}
