/*
 * Runnable for an Audio452101 item without fetched metadata. After removing dialog 3, it ends the
 * lookup and calls prepareTrackInfo before setting the fields, then opens dialog 2.
 */
package com.valnetia.suaraheroml;

/**
 * Shows the track dialog with only the item's title and description when no track info is used.
 * All other fields are blanked.
 */
final class Audio452101_TrackInfoFallbackRunnable implements Runnable {
    final Audio452101 owner;
    final AudioItem item;

    Audio452101_TrackInfoFallbackRunnable(Audio452101 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;

    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.prepareTrackInfo();
        // Title and description come from the item; every fetched field, shoutcast included, is
        // blanked.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        // Set right before showDialog(2), so the flag is already true when the dialog is built.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
