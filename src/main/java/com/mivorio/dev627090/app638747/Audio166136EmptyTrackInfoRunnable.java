/*
 * Runnable bound to one Audio166136 screen and one item that shows dialog 2 with only the item's
 * title and description, for the case with no track info; every other track-info field is set to
 * an empty string.
 */
package com.mivorio.dev627090.app638747;

final class Audio166136EmptyTrackInfoRunnable
    implements Runnable
{

    Audio166136EmptyTrackInfoRunnable(Audio166136 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same fallback as the track info callback, with no track info at all. Note that
        // access$5200 runs before the fields are filled here but after them in Audio166136TrackInfoCallback.
        outer.removeDialog(3);
        Audio166136.access$5000(outer);
        Audio166136.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // Blanked so values from a previous item do not show.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio166136.access$4800(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    /**
     * Set once by the constructor and read each time run executes.
     */
    final Audio166136 outer;
    final AudioItem item;
}
