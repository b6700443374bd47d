/*
 * Runnable for an Audio452098 item without fetched metadata. After dialog 3 is removed, it shows
 * dialog 2 with the item's title and description, using the activity's static helpers.
 */
package com.valnetia.suaraheroml;

final class Audio452098_TrackInfoFallbackRunnable implements Runnable {
    final Audio452098 owner;
    final AudioItem item;

    Audio452098_TrackInfoFallbackRunnable(Audio452098 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
        // This shows only the item's own title and description. Here prepareTrackInfoDisplay runs
        // before the fields are filled.
        owner.removeDialog(3);
        Audio452098.clearTrackInfoState(owner);
        Audio452098.prepareTrackInfoDisplay(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called after the fields are set and before the flag, the same order as in the callback
        // path.
        Audio452098.refreshTrackInfoViews(owner);
        // Set just before showDialog(2), so the flag is already true when the dialog is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
