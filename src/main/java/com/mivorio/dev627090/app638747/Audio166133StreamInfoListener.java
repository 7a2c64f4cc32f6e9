/*
 * Adapts MetadataTask results for one item to an Audio166133 owner. A loaded StreamInfo is
 * forwarded with the item to showTrackInfo, and an error only records the failing url.
 */
package com.mivorio.dev627090.app638747;

/**
 * Receives stream info for one item and hands a successful result to the owner together with that
 * item.
 */
final class Audio166133StreamInfoListener
    implements MetadataTask.LoadListener
{

    final Audio166133 owner;
    final AudioItem item;

    @Override
    public final void onLoaded(StreamInfo info)
    {
        // The item bound at construction travels with the info, because the info alone does not
        // name the item it belongs to.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorType)
    {
        // Only error types -3 and -1 record the failing url on the owner. Other types are ignored.
        switch(errorType)
        {
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }

    Audio166133StreamInfoListener(Audio166133 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }
}
