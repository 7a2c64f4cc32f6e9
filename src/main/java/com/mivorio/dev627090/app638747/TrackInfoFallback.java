/*
 * Runnable that shows track details using only the item's own title and description. It removes
 * dialog 3, hides progress and refreshes the list, then blanks the artist, album, year and
 * shoutcast fields before marking track info as showing and opening dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class TrackInfoFallback implements Runnable
{
    final AudioItem item;
    final Audio166131 audio;

    TrackInfoFallback(Audio166131 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideProgress();
        audio.refreshList();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateShuffleIcon();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
