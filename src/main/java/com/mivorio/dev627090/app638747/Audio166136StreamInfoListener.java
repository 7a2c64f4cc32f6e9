package com.mivorio.dev627090.app638747;

final class Audio166136StreamInfoListener
    implements MetadataTask.LoadListener
{

    Audio166136StreamInfoListener(Audio166136 audio166136, AudioItem audioitem)
    {
        outer = audio166136;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 record the message in lastBadHtml; other codes are ignored.
        switch(i)
        {
        case -1:
        case -3:
            outer.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // Forwards the stream info together with the item captured at construction.
        Audio166136.access$3000(outer, item, streaminfo);
    }

    final Audio166136 outer;
    final AudioItem item;
}
