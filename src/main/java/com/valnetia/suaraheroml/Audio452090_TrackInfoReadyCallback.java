/*
 * Callback that turns a TrackInfo lookup for one AudioItem into dialog 2 on Audio452090. It
 * removes dialog 3, fills the owner's fields from the result or with blanks, and then prepares and
 * shows the dialog.
 */
package com.valnetia.suaraheroml;

final class Audio452090_TrackInfoReadyCallback implements TrackInfoCallback
{
    final Audio452090 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // The pending lookup is cleared first, before the fields are filled.
        Audio452090.clearPendingTrackInfo(owner);
        // The title always comes from the item, never from the lookup, so a tagged track still
        // shows its list title.
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // The description also comes from the item, whatever the lookup returned.
        owner.trackInfoDescription = item.description;
        Audio452090.resetTrackInfoScroll(owner);
        // Set before showDialog so the flag is already true when dialog 2 is created.
        owner.showingTrackInfo = true;
        // Prepared only after every field and the flag are set, so the dialog is built from the
        // new values.
        Audio452090.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    Audio452090_TrackInfoReadyCallback(Audio452090 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
