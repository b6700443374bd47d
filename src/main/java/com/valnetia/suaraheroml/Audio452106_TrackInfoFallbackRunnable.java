package com.valnetia.suaraheroml;

final class Audio452106_TrackInfoFallbackRunnable implements Runnable {
	final Audio452106 this$0;
	final AudioItem item;
	
	Audio452106_TrackInfoFallbackRunnable(final Audio452106 audio452106, final AudioItem audioItem) {
		super();
		this.this$0 = audio452106;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		// This is the fallback when no track info is available. It shows dialog 2 with only the
		// item's title and description.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoLoading();
		// Refreshes before the fields are reset, unlike the TrackInfoCallback path.
		this.this$0.refreshTrackInfoDisplay();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
