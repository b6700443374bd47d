/*
 * Hands the outcome of one MetadataFetchTask back to its Audio452104 screen. A result goes to
 * owner.showTrackInfo together with the item it was fetched for. Some error codes store the
 * failing url in owner.lastBadHtml, and all other codes return with nothing changed.
 */
package com.valnetia.suaraheroml;

/**
 * Passes a metadata result for item to the outer activity. Errors only record text.
 */
final class Audio452104_TrackInfoResultListener
    implements MetadataFetchTask.ResultListener
{

    /**
     * Both callbacks dereference owner, so it must not be null.
     */
    final Audio452104 owner;
    /**
     * The item travels with the result, because the task reports only the stream's status and not
     * which track asked for it.
     */
    final AudioItem item;

    @Override
    public final void onResult(StreamStatus info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Codes -1 and -3 keep url in lastBadHtml; -2 and all other codes are ignored.
        switch(code)
        {
        case MetadataFetchTask.ERROR_TIMEOUT: 
        default:
            return;

        case MetadataFetchTask.ERROR_NOT_PARSEABLE: 
        case MetadataFetchTask.ERROR_NO_STATUS_PAGE: 
            owner.lastBadHtml = url;
            break;
        }
    }

    Audio452104_TrackInfoResultListener(Audio452104 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
