/*
 * Track-info callback bound to one Audio166136 screen and one item. It calls access$5000 before
 * any field is written, fills title and description from the item and artist, album and year from
 * the result, then calls access$4800, sets showingTrackInfo, calls access$5200 and shows dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class Audio166136TrackInfoCallback
    implements TrackInfoCallback
{

    /**
     * The item is fixed here, so a late result is still shown for this item even if another one
     * has been chosen meanwhile.
     */
    Audio166136TrackInfoCallback(Audio166136 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio166136.access$5000(outer);
        outer.trackInfoTitle = item.title;
        // When no track info arrives, artist, album and year are blanked so values from a previous
        // item do not linger.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blank here; only title and description come from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio166136.access$4800(outer);
        // Set before showDialog(2) so the flag is already true when the dialog is created.
        outer.showingTrackInfo = true;
        Audio166136.access$5200(outer);
        outer.showDialog(2);
    }

    final Audio166136 outer;
    final AudioItem item;
}
