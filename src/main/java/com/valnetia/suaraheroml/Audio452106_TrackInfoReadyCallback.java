/*
 * Receives the tags read by AssetInfoTask or StreamInfoTask for one item and shows them in the
 * screen's track info dialog. The tags are joined with the item's own title and description, and
 * the stream status section is left empty.
 */
package com.valnetia.suaraheroml;

final class Audio452106_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio452106 owner;
	final AudioItem item;
	
	Audio452106_TrackInfoReadyCallback(final Audio452106 owner, final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		// Ends the lookup, so onDestroy has no task to cancel and a saved state does not start the
		// lookup again.
		this.owner.endTrackInfoLookup();
		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves the artist, album and year empty strings rather than null, so the
		// views get no null values.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Tags carry no stream status, so showSection hides that section of the dialog.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The scroll is reset before showingTrackInfo is set and the dialog is prepared.
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfo();
		this.owner.showDialog(2);
	}
}
