package com.valnetia.suaraheroml;

/**
 * Shows the track information dialog for an {@link AudioItem} once its information
 * has been looked up.
 */
final class TrackInfoLoadedListener
        implements TrackInfoCallback {
    /** The {@link Audio452096} object that uses this {@code TrackInfoLoadedListener} object */
    final Audio452096 owner;
    /** The {@link AudioItem} for which we want to display information */
    final AudioItem item;

    /**
     * Constructs a new {@code TrackInfoLoadedListener} object for the specified
     * {@link AudioItem}.
     *
     * @param audio the parent {@link Audio452096} owner object
     * @param audioItem the track whose information is shown
     */
    TrackInfoLoadedListener(final Audio452096 audio,
            final AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    /**
     * Receives the information found about the track and shows it.
     *
     * @param result the information about the track or {@code null}
     * if no information was found
     */
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // Close the pop-up shown while the track information is looked up
        this.owner.removeDialog(3);
        // The lookup is cancelled before the fields are filled, so no second result can overwrite
        // them.
        this.owner.endTrackInfoLookup();

        this.owner.trackInfoTitle = this.item.title;

        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            // With no result these fields are blanked, so values from a previously shown track do
            // not remain.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // This is always cleared, because track lookups never supply it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // The scroll is reset only after every field is set, and before the dialog is prepared and
        // shown.
        this.owner.resetTrackInfoScroll();

        this.owner.showingTrackInfo = true;

        // Pop-up the track-info pop-up
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
