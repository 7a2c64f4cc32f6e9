/*
 * Shows Audio166113's track info dialog for an item without track data, using only the item's
 * title and description. The activity's helpers are static methods that take the activity as their
 * argument.
 */
package com.mivorio.dev627090.app638747;

final class Audio166113EmptyTrackInfoRunnable
    implements Runnable
{
    final com.mivorio.dev627090.app638747.Audio166113 outer;
    final AudioItem item;

    Audio166113EmptyTrackInfoRunnable(Audio166113 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    /**
     * Fallback that shows only the item's title and description. Here prepareTrackInfo() runs
     * before the fields are set.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        com.mivorio.dev627090.app638747.Audio166113.hideProgress(outer);
        com.mivorio.dev627090.app638747.Audio166113.prepareTrackInfo(outer);
        outer.trackTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that no values from an earlier track
        // remain in the dialog.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        com.mivorio.dev627090.app638747.Audio166113.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
