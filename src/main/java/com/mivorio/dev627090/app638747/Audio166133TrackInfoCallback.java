/*
 * Receives a track info lookup result for one item and copies it into fields of the owning
 * Audio166133, then removes dialog 3 and shows dialog 2. The title comes from the item and the
 * description from its URI. A null result blanks artist, album and year, and the shoutcast text is
 * always blanked.
 */
package com.mivorio.dev627090.app638747;

final class Audio166133TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio166133 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio166133TrackInfoCallback(Audio166133 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }
}
