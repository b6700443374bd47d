/*
 * Callback for a finished track-info lookup on Audio452097. After removing dialog 3 and clearing
 * the pending lookup, it fills the owner's fields from the item and the result and shows dialog 2.
 */
package com.valnetia.suaraheroml;

final class Audio452097_TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio452097 owner;
	final AudioItem item;

	Audio452097_TrackInfoReadyCallback(Audio452097 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		// The title comes from the item, never from the tags.
		owner.trackInfoTitle = item.title;
		// A null result still shows dialog 2. It uses the item's own title and description, with
		// empty artist, album and year.
		if (trackInfo!=null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// Refreshed only after every field and the flag are set, so the display shows the new
		// values.
		owner.refreshTrackInfoDisplay();
		owner.showDialog(2);
	}
}
