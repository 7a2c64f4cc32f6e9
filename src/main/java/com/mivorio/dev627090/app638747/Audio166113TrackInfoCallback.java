/*
 * Receives a finished track info lookup for one Audio166113 item and fills the activity's track
 * fields from the item and an optional TrackInfo. It then shows dialog 2, calling the activity's
 * static helpers with the activity as argument.
 */
package com.mivorio.dev627090.app638747;

final class Audio166113TrackInfoCallback implements TrackInfoCallback
{
    final com.mivorio.dev627090.app638747.Audio166113 outer;
    final AudioItem item;

    Audio166113TrackInfoCallback(Audio166113 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    /**
     * Closes dialog 3 and the progress indicator before opening dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        com.mivorio.dev627090.app638747.Audio166113.hideProgress(outer);
        outer.trackTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackYear = "";
            outer.trackAlbum = "";
            outer.trackArtist = "";
        }
        // Always cleared, even when track info was found.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // updateTrackInfoViews and prepareTrackInfo run only after every field is written, and
        // showingTrackInfo is already true when showDialog(2) is called.
        com.mivorio.dev627090.app638747.Audio166113.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        com.mivorio.dev627090.app638747.Audio166113.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
