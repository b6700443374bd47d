package com.valnetia.suaraheroml;

final class Audio452104$18
    implements Runnable
{

    final Audio452104 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same field reset as Audio452104$17 with no track info. Unlike there, access$5500 runs
        // before the fields are set.
        this$0.removeDialog(3);
        Audio452104.access$5300(this$0);
        Audio452104.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio452104.access$5100(this$0);
        this$0.resourcesUpdated = true;
        this$0.showDialog(2);
    }

    Audio452104$18(Audio452104 audio452104, AudioItem audioitem)
    {
        this$0 = audio452104;
        item = audioitem;
    }
}
