package com.valnetia.suaraheroml;

final class Audio452090_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    final Audio452090 owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        // Hands the result, with the item captured at creation, back to the activity.
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only statuses -3 and -1 keep the text in lastHtml; -2, 0 and any other value leave it
        // unchanged.
        switch (i)
        {
        default:
            return;

        case -2: 
        case 0:
            break;

        case -3: 
        case -1: 
            owner.lastHtml = s;
            break;
        }
    }

    Audio452090_TrackInfoResultListener(Audio452090 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
