package com.valnetia.suaraheroml;

/**
 * {@code TrackInfoFallbackRunnable} shows the track information dialog for an
 * {@link AudioItem} with only the information the item itself has.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    /** The {@link Audio452096} object that uses this {@code TrackInfoFallbackRunnable} object */
    final Audio452096 owner;
    /** The {@link AudioItem} for which we want to display information */
    final AudioItem item;

    /**
     * Constructs a new {@code TrackInfoFallbackRunnable} object.
     *
     * @param audio the parent {@link Audio452096} owner object
     * @param audioItem the track for which to show the fall-back information
     */
    TrackInfoFallbackRunnable(final Audio452096 audio,
            final AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    /**
     * Shows the track information dialog with the item's title and description.
     */
    @Override
    public final void run() {
        // Close the pop-up shown while the track information is looked up
        this.owner.removeDialog(3);

        this.owner.endTrackInfoLookup();
        // Unlike TrackInfoLoadedListener, the dialog is prepared before the fields are set. Only
        // resetTrackInfoScroll() below follows the new values.
        this.owner.prepareTrackInfo();

        this.owner.trackInfoTitle = this.item.title;
        // These are blanked because this path has only the item's own title and description.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        this.owner.resetTrackInfoScroll();

        // This flag is set just as in TrackInfoLoadedListener, so the owner treats both paths the
        // same.
        this.owner.showingTrackInfo = true;

        // Pop-up the track-info pop-up
        this.owner.showDialog(2);
    }
}
