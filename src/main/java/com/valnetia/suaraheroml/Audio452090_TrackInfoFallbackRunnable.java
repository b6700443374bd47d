/*
 * Runnable that opens dialog 2 for an Audio452090 item without fetched metadata. It takes only the
 * title and description from the AudioItem and blanks every other field.
 */
package com.valnetia.suaraheroml;

final class Audio452090_TrackInfoFallbackRunnable implements Runnable
{
    final Audio452090 owner;
    /**
     * The item whose title and description are shown.
     */
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the dialog with only the item's own title and description; every other field is
        // empty.
        owner.removeDialog(3);
        Audio452090.clearPendingTrackInfo(owner);
        // Unlike the lookup callback, this prepares the dialog before the fields are filled.
        Audio452090.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio452090.resetTrackInfoScroll(owner);
        // Set before showDialog(2), so the flag is already true when dialog 2 is built.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio452090_TrackInfoFallbackRunnable(Audio452090 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
