/*
 * Listener for StreamInfoLoader: a successful load passes the item and its stream info to
 * showTrackInfo, and error codes -3 and -1 both store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev627090.app638747;

final class TrackMetadataListener implements StreamInfoLoader.LoadListener
{
    final AudioItem item;
    final Audio166131 audio;

    TrackMetadataListener(Audio166131 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

     @Override
     public final void onLoaded(StreamInfo streamInfo)
     {
        audio.showTrackInfo(item, streamInfo);
    }

     @Override
     public final void onError(String html, int errorCode)
     {
        switch(errorCode)
        {
        case -3:
            audio.lastBadHtml = html;
            break;

        case -1:
            audio.lastBadHtml = html;
            break;

        }
        // Other errors are ignored
     }
}
