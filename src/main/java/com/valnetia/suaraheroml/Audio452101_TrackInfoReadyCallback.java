/*
 * Callback for a finished track-info lookup on Audio452101. It removes dialog 3, ends the lookup,
 * fills the owner's fields from the item and the TrackInfo result, and shows dialog 2.
 */
package com.valnetia.suaraheroml;

final class Audio452101_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio452101 owner;
    final AudioItem item;

    Audio452101_TrackInfoReadyCallback(Audio452101 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The lookup is ended before the fields are filled, so showDialog(2) builds its
        // content from the new values.
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        // The title always comes from the item, never from the tags.
        this.owner.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year, so values from an earlier track do not
        // remain.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a plain item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        // Called after every field and the flag are set, the reverse of the fallback runnable's
        // order.
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
