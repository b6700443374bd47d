package com.valnetia.suaraheroml;

/**
 * Receives the result of a {@link MetadataFetchTask} for an {@link AudioItem}.
 */
final class TrackInfoListener
        implements MetadataFetchTask.ResultListener {
    /** The {@link Audio452096} object that uses this {@code TrackInfoListener} object */
    final Audio452096 owner;
    /** The {@link AudioItem} for which we want to display information */
    final AudioItem item;

    /**
     * Constructs a new {@code TrackInfoListener} object for the specified
     * {@link AudioItem}.
     *
     * @param audio the parent {@link Audio452096} owner object
     * @param currentAudioItem the track whose information is sought
     */
    TrackInfoListener(final Audio452096 audio,
            final AudioItem currentAudioItem) {
        super();
        this.owner = audio;
        this.item = currentAudioItem;
    }

    /**
     * Receives the information found by the {@link MetadataFetchTask}.
     *
     * @param result the information found about the track
     */
    @Override
    public final void onResult(final StreamStatus result) {
        // The item captured at construction is passed with the result, not whatever track the
        // owner currently shows.
        this.owner.showStatusPageInfo(this.item, result);
    }

    /**
     * Receives the reason the {@link MetadataFetchTask} failed.  For the error codes -3 and -1
     * the HTML is kept by the owner.
     *
     * @param fullHtml the HTML document related to the error
     * @param errorCode the error code
     */
    @Override
    public final void onError(String url, final int errorCode) {
        // Only these two codes keep the URL. Any other code is ignored, and each kept value
        // replaces the previous one.
        if (errorCode == MetadataFetchTask.ERROR_NOT_PARSEABLE ||
                errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            this.owner.lastBadHtml = url;
        }
    }
}
