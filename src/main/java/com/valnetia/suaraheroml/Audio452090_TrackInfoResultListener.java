/*
 * Listener for a MetadataFetchTask started for one AudioItem. A result goes to the owner's
 * showTrackInfo together with that item; an error may record the failing URL in the owner's
 * lastBadUrl.
 */
package com.valnetia.suaraheroml;

final class Audio452090_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    final Audio452090 owner;
    /**
     * Captured at creation, so the result is paired with the item that started the fetch.
     */
    final AudioItem item;

    @Override
    public final void onResult(StreamStatus info)
    {
        // Hands the result, with the item captured at creation, back to the activity.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only statuses -3 and -1 keep the text in lastBadUrl; -2, 0 and any other value leave it
        // unchanged.
        switch (code)
        {
        default:
            return;

        case MetadataFetchTask.ERROR_TIMEOUT: 
        case 0:
            break;

        case MetadataFetchTask.ERROR_NOT_PARSEABLE: 
        case MetadataFetchTask.ERROR_NO_STATUS_PAGE: 
            // Overwrites any earlier value, so the field holds only the most recent such URL.
            owner.lastBadUrl = url;
            break;
        }
    }

    Audio452090_TrackInfoResultListener(Audio452090 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
