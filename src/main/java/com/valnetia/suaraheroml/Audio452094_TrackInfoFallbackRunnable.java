/*
 * Runnable for an Audio452094 item without fetched metadata. It removes dialog 3, clears the
 * pending lookup, sets the fields from the item, and opens dialog 2.
 */
package com.valnetia.suaraheroml;

/**
 * Fallback when no track info is available: only the item's title and description are shown.
 */
final class Audio452094_TrackInfoFallbackRunnable implements Runnable {

	final Audio452094 activity;
	final AudioItem item;

	Audio452094_TrackInfoFallbackRunnable(Audio452094 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
	
		// clean up the waiting dialog
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		// Here the refresh runs before the fields are reset, unlike the callback path.
		activity.refreshTrackInfoDisplay();

		// Title and description come from the item; every fetched field, shoutcast included, is
		// blanked.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// Set just before showDialog(2), so the flag is already true when the dialog is created.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}	
}
