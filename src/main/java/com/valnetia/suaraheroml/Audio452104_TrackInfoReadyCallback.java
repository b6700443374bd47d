package com.valnetia.suaraheroml;

final class Audio452104_TrackInfoReadyCallback
    implements TrackInfoCallback
{

    final Audio452104 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown again below.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings rather than null. The
        // shoutcast field is always cleared.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDisplay();
        owner.showDialog(2);
    }

    Audio452104_TrackInfoReadyCallback(Audio452104 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
