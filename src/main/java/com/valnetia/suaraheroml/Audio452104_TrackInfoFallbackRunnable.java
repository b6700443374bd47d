/*
 * Runnable for an Audio452104 item without fetched metadata. It removes dialog 3, clears the
 * pending lookup, refreshes the display, sets the fields from the item, and opens dialog 2.
 */
package com.valnetia.suaraheroml;

final class Audio452104_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio452104 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same field reset as Audio452104_TrackInfoReadyCallback with no track info. Unlike there,
        // refreshTrackInfoDisplay runs before the fields are set.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.refreshTrackInfoDisplay();
        // Title and description come from the item; every fetched field, shoutcast included, is
        // blanked.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // Set right before showDialog(2), so the flag is already true when the dialog is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio452104_TrackInfoFallbackRunnable(Audio452104 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
