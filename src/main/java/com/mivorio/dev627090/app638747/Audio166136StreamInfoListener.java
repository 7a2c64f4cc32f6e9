/*
 * Listener bound to one Audio166136 screen and one item for a MetadataTask load: stream info goes
 * to access$3000 with the captured item, while an error can only change lastBadHtml.
 */
package com.mivorio.dev627090.app638747;

final class Audio166136StreamInfoListener
    implements MetadataTask.LoadListener
{

    Audio166136StreamInfoListener(Audio166136 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 record the message in lastBadHtml; other codes are ignored.
        switch(code)
        {
        case -1:
        case -3:
            // Stores the url argument as it is; a later -1 or -3 error replaces it.
            outer.lastBadHtml = url;
            break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // Forwards the stream info together with the item captured at construction.
        Audio166136.access$3000(outer, item, streamInfo);
    }

    final Audio166136 outer;
    final AudioItem item;
}
