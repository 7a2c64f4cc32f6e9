package com.mivorio.dev627090.app638747;

/**
 * Same display path as a callback with no info. Artist, album, genre and comment are empty; title
 * and url come from the item.
 */
final class Audio166133$18
    implements Runnable
{

    final Audio166133 owner;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio166133.access$5000(owner);
        Audio166133.access$5200(owner);
        owner.infoTitle = val$item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = val$item.uri;
        Audio166133.access$4800(owner);
        owner.hasTrackInfo = true;
        owner.showDialog(2);
    }

    Audio166133$18(Audio166133 activity, AudioItem audioitem)
    {
        owner = activity;
        val$item = audioitem;
    }
}
