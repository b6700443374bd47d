/*
 * Fills the owner's track-info fields from an AudioItem alone, with blank artist, album, year and
 * shoutcast text. It then shows dialog 2, after removing dialog 3 and clearing the pending lookup.
 */
package com.valnetia.suaraheroml;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio452099 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(final Audio452099 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio452099.clearPendingLookup(this.owner);
        Audio452099.notifyInfoChanged(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audio452099.resetInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
