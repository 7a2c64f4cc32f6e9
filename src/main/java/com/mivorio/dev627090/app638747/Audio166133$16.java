package com.mivorio.dev627090.app638747;

/**
 * Receives stream info for one item and hands a successful result to the owner together with that
 * item.
 */
final class Audio166133$16
    implements MetadataTask.LoadListener
{

    final Audio166133 owner;
    final AudioItem val$item;

    @Override
    public final void onLoaded(StreamInfo info)
    {
        Audio166133.access$3000(owner, val$item, info);
    }

    @Override
    public final void onError(String url, int errorType)
    {
        // Only error types -3 and -1 record the failing url on the owner. Other types are ignored.
        switch(errorType)
        {
        case -3:
        case -1:
            owner.errorUrl = url;
            break;
        default:
            break;
        }
    }

    Audio166133$16(Audio166133 activity, AudioItem audioitem)
    {
        owner = activity;
        val$item = audioitem;
    }
}
