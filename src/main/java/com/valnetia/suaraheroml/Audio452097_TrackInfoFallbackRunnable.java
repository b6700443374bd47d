/*
 * Runnable for an Audio452097 item without fetched metadata. It clears the pending lookup and
 * refreshes the display before setting the fields, then opens dialog 2 with the item's data alone.
 */
package com.valnetia.suaraheroml;

final class Audio452097_TrackInfoFallbackRunnable implements Runnable
{
	final Audio452097 owner;
	final AudioItem item;

	Audio452097_TrackInfoFallbackRunnable(Audio452097 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description, leaving every fetched field
		// empty.
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.refreshTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// Set before showDialog(2), so the flag is in place when the dialog is built.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
