package com.valnetia.suaraheroml;

final class Audio452101_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio452101 this$0;
    final AudioItem item;

    Audio452101_TrackInfoReadyCallback(Audio452101 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The dialogs are dismissed before the fields are filled, so showDialog(2) builds its
        // content from the new values.
        this.this$0.removeDialog(3);
        this.this$0.dismissDialogs();
        this.this$0.trackInfoTitle = this.item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a plain item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.showTrackInfoImage();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateWhatsNewMark();
        this.this$0.showDialog(2);
        return;
    }
}
