package com.valnetia.suaraheroml;

/**
 * Passes a metadata result for item to the outer activity. Errors only record text.
 */
final class Audio452104_TrackInfoResultListener
    implements MetadataFetchTask.ResultListener
{

    final Audio452104 owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Codes -1 and -3 keep url in lastBadHtml; -2 and all other codes are ignored.
        switch(code)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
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
