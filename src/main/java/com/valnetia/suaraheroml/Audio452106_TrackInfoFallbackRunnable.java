/*
 * Fills an Audio452106's track info fields from the AudioItem alone and opens the track info
 * dialog. It is posted when the item's asset file cannot be opened, so there are no tags to show.
 */
package com.valnetia.suaraheroml;

final class Audio452106_TrackInfoFallbackRunnable implements Runnable {
	final Audio452106 owner;
	final AudioItem item;
	
	Audio452106_TrackInfoFallbackRunnable(final Audio452106 owner, final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		// This is the fallback when no track info is available. It shows dialog 2 with only the
		// item's title and description.
		this.owner.removeDialog(3);
		// Clears pendingTask and pendingItem, so a state saved afterwards no longer makes the
		// progress dialog restart the lookup.
		this.owner.endTrackInfoLookup();
		// Prepares the dialog before the fields are reset, unlike the TrackInfoCallback path.
		this.owner.prepareTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		// onPrepareDialog fills dialog 2 only while this flag is set, and the flag is saved with
		// the fields so the dialog comes back after recreation.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
