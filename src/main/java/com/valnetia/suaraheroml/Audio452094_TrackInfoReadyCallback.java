/*
 * Callback that ends a track-info lookup for one AudioItem on Audio452094. It copies artist, album
 * and year from the result into the activity, takes the rest from the item, and shows dialog 2.
 */
package com.valnetia.suaraheroml;

/**
 * Fills the activity's track info fields from a lookup result, then opens dialog 2.
 */
final class Audio452094_TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio452094 activity;
	final AudioItem   item;

	Audio452094_TrackInfoReadyCallback(Audio452094 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo info) {
	
		// clean up the waiting dialog
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();

		// The title is taken from the item, not from the lookup result.
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			// A null result blanks these fields so values from an earlier track do not remain.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared whatever the result holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// Refreshed only after all the fields and the flag are set, so the display shows the new
		// values.
		activity.refreshTrackInfoDisplay();
		activity.showDialog(2);
	}	
}
