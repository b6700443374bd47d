package com.valnetia.suaraheroml;

final class Audio452097_TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio452097 this$0;
	final AudioItem val$a;

	Audio452097_TrackInfoReadyCallback(Audio452097 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.trackInfoTitle = val$a.title;
		// A null result still shows dialog 2. It uses the item's own title and description, with
		// empty artist, album and year.
		if (trackInfo!=null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoDisplay();
		this$0.showDialog(2);
	}
}
