/*
 * Relays a MetadataFetchTask's outcome for one item to its Audio452106 screen. A status result
 * goes to showStatusPageInfo, which swaps the dialogs on the screen's handler. Some errors store
 * the url in lastBadHtml, so the next lookup of that stream skips the fetch.
 */
package com.valnetia.suaraheroml;

final class Audio452106_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio452106 owner;
	final AudioItem item;
	
	Audio452106_TrackInfoResultListener(final Audio452106 owner, final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(final StreamStatus info) {
		// Runs on whatever thread the task reports from; showStatusPageInfo moves the dialog work
		// onto the handler.
		this.owner.showStatusPageInfo(this.item, info);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		// -3 falls through to -1, so both store the url in lastBadHtml. Other codes are ignored.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_NOT_PARSEABLE: {
			}
			case MetadataFetchTask.ERROR_NO_STATUS_PAGE: {
				this.owner.lastBadHtml = url;
			}
			default: {
				return;
			}
		}
	}
}
