package com.valnetia.suaraheroml;

final class Audio452090_TrackInfoReadyCallback implements TrackInfoCallback
{
    final Audio452090 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        // Fields are cleared first so nothing from a previous track survives.
        Audio452090.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackinfo != null)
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
        this$0.trackInfoDescription = val$a.description;
        Audio452090.updateTrackInfoViews(this$0);
        // Set before showDialog so the flag is already true when dialog 2 is created.
        this$0.showingTrackInfo = true;
        Audio452090.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audio452090_TrackInfoReadyCallback(Audio452090 audio452090, AudioItem audioitem)
    {
        this$0 = audio452090;
        val$a = audioitem;
    }
}
