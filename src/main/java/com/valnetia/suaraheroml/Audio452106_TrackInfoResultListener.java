package com.valnetia.suaraheroml;

final class Audio452106_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio452106 this$0;
	final AudioItem item;
	
	Audio452106_TrackInfoResultListener(final Audio452106 audio452106, final AudioItem audioItem) {
		super();
		this.this$0 = audio452106;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(final TrackInfo2 ti) {
		this.this$0.showTrackInfo(this.item, ti);
	}
	
	@Override
	public final void onError(final String html, final int contentType) {
		// -3 falls through to -1, so both store the html in lastBadHtml. Other content types are
		// ignored.
		switch (contentType) {
			case -3: {
			}
			case -1: {
				this.this$0.lastBadHtml = html;
			}
			default: {
				return;
			}
		}
	}
}
