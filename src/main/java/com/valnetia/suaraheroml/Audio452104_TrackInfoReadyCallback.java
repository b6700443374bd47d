package com.valnetia.suaraheroml;

final class Audio452104_TrackInfoReadyCallback
    implements TrackInfoCallback
{

    final Audio452104 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown again below.
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings rather than null. The
        // shoutcast field is always cleared.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoDisplay();
        this$0.showDialog(2);
    }

    Audio452104_TrackInfoReadyCallback(Audio452104 audio452104, AudioItem audioitem)
    {
        this$0 = audio452104;
        item = audioitem;
    }
}
