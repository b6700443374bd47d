package com.valnetia.suaraheroml;

/**
 * Shows the track dialog with only the item's title and description when no track info is used.
 * All other fields are blanked.
 */
final class Audio452101_TrackInfoFallbackRunnable implements Runnable {
    final Audio452101 this$0;
    final AudioItem item;

    Audio452101_TrackInfoFallbackRunnable(Audio452101 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;

    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissDialogs();
        this.this$0.updateWhatsNewMark();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.showTrackInfoImage();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        return;
    }
}
