/*
 * Callback for a finished track-info lookup on Audio452104. It clears the pending lookup, fills
 * the owner's fields from the item and the TrackInfo result, refreshes the display, and shows
 * dialog 2.
 */
package com.valnetia.suaraheroml;

final class Audio452104_TrackInfoReadyCallback
    implements TrackInfoCallback
{

    final Audio452104 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown again below.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        // The title always comes from the item, never from the tags.
        owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null. The
        // shoutcast field is always cleared.
        if(info != null)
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
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Refreshed only after every field and the flag are set, so the display shows the new
        // values.
        owner.refreshTrackInfoDisplay();
        owner.showDialog(2);
    }

    Audio452104_TrackInfoReadyCallback(Audio452104 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
