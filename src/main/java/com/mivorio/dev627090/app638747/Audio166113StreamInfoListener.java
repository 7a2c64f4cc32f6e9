/*
 * Connects a MetadataTask to the Audio166113 activity for one item. A loaded StreamInfo goes to
 * the activity's static showTrackInfo together with that item, and failures are filtered by their
 * code.
 */
package com.mivorio.dev627090.app638747;

/**
 * Forwards metadata results for one item to the outer activity.
 */
final class Audio166113StreamInfoListener implements MetadataTask.LoadListener
{
    final com.mivorio.dev627090.app638747.Audio166113 outer;
    final AudioItem item;

    Audio166113StreamInfoListener(Audio166113 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo)
    {
        // The activity is passed in explicitly because showTrackInfo is called as a static method
        // of Audio166113.
        com.mivorio.dev627090.app638747.Audio166113.showTrackInfo(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
            // Only error codes -3 and -1 keep the message, as lastBadHtml. Other codes are
            // ignored.
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
