package com.valnetia.suaraheroml;

final class Audio452106_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio452106 this$0;
	final AudioItem item;
	
	Audio452106_TrackInfoReadyCallback(final Audio452106 audio452106, final AudioItem audioItem) {
		super();
		this.this$0 = audio452106;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoLoading();
		this.this$0.trackInfoTitle = this.item.title;
		// A null result leaves the artist, album and year empty strings rather than null, so the
		// views get no null values.
		if (ti != null) {
			this.this$0.trackInfoArtist = ti.artist;
			this.this$0.trackInfoAlbum = ti.album;
			this.this$0.trackInfoYear = ti.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		// The views are updated before showingTrackInfo is set and the display is refreshed.
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackInfoDisplay();
		this.this$0.showDialog(2);
	}
}
