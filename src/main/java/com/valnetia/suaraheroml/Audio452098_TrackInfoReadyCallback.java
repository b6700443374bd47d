/*
 * Callback that ends a track-info lookup for one AudioItem of Audio452098. It fills the owner's
 * fields from the item and the TrackInfo result, then shows dialog 2 through the activity's static
 * helpers.
 */
package com.valnetia.suaraheroml;

final class Audio452098_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio452098 owner;
    final AudioItem item;

    Audio452098_TrackInfoReadyCallback(Audio452098 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

        @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is replaced by dialog 2. A null info clears artist, album and year instead of
        // keeping values from an earlier item.
        owner.removeDialog(3);
        Audio452098.clearTrackInfoState(owner);
        // The title always comes from the item, not from the tags.
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        // The description also comes from the item.
        owner.trackInfoDescription = item.description;
        Audio452098.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Runs after the fields and the flag are set, the reverse of the fallback runnable, which
        // calls it before filling them.
        Audio452098.prepareTrackInfoDisplay(owner);
        owner.showDialog(2);
    }
}
