package com.valnetia.suaraheroml;

final class Audio452090_TrackInfoFallbackRunnable implements Runnable
{
    final Audio452090 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        // Shows the dialog with only the item's own title and description; every other field is
        // empty.
        this$0.removeDialog(3);
        Audio452090.clearTrackInfo(this$0);
        // Unlike the lookup callback, this prepares the dialog before the fields are filled.
        Audio452090.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio452090.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio452090_TrackInfoFallbackRunnable(Audio452090 audio452090, AudioItem audioitem)
    {
        this$0 = audio452090;
        val$a = audioitem;
    }
}
