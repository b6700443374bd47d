package com.valnetia.suaraheroml;

final class Audio452097_TrackInfoFallbackRunnable implements Runnable
{
	final Audio452097 this$0;
	final AudioItem val$a;

	Audio452097_TrackInfoFallbackRunnable(Audio452097 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description, leaving every fetched field
		// empty.
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.refreshTrackInfoDisplay();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
