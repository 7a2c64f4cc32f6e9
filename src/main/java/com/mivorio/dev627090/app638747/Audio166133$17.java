package com.mivorio.dev627090.app638747;

/**
 * Fills the owner's track info fields, using empty strings when info is null, then shows dialog 2.
 */
final class Audio166133$17
    implements TrackInfoCallback
{

    final Audio166133 owner;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio166133.access$5000(owner);
        owner.infoTitle = val$item.title;
        if(info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = val$item.uri;
        Audio166133.access$4800(owner);
        owner.hasTrackInfo = true;
        Audio166133.access$5200(owner);
        owner.showDialog(2);
    }

    Audio166133$17(Audio166133 activity, AudioItem audioitem)
    {
        owner = activity;
        val$item = audioitem;
    }
}
