/*
 * Posted as a Runnable to apply a no-metadata result for one item: it closes dialog 3 on the
 * owner, refills the owner's track info fields from the item alone, and shows dialog 2.
 */
package com.mivorio.dev627090.app638747;

/**
 * Same display path as a callback with no info. Artist, album, genre and comment are empty; title
 * and url come from the item.
 */
final class Audio166133EmptyTrackInfoRunnable
    implements Runnable
{

    final Audio166133 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // The item's uri goes into the description field, because there is no description to show.
        owner.trackInfoDescription = item.uri;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio166133EmptyTrackInfoRunnable(Audio166133 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }
}
