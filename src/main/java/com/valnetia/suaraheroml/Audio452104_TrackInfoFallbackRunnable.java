package com.valnetia.suaraheroml;

final class Audio452104_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio452104 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same field reset as Audio452104_TrackInfoReadyCallback with no track info. Unlike there,
        // refreshTrackInfoDisplay runs before the fields are set.
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.refreshTrackInfoDisplay();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio452104_TrackInfoFallbackRunnable(Audio452104 audio452104, AudioItem audioitem)
    {
        this$0 = audio452104;
        item = audioitem;
    }
}
