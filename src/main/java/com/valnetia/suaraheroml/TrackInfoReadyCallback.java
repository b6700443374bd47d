/*
 * Receives TrackInfo for an AudioItem and loads it into the owner's info fields, then shows dialog
 * 2 after removing dialog 3 and clearing the pending lookup. Title and description always come
 * from the item; artist, album and year come from trackInfo.
 */
package com.valnetia.suaraheroml;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio452099 owner;
    final AudioItem item;

    TrackInfoReadyCallback(final Audio452099 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio452099.clearPendingLookup(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null trackInfo yields the same blank artist, album and year as EmptyTrackInfoRunnable.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audio452099.resetInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio452099.notifyInfoChanged(this.owner);
        this.owner.showDialog(2);
    }
}
