/*
 * Callback that fills the Audio166131 track-info fields from a TrackInfo result, then opens dialog
 * 2. The title and description always come from the item, and the shoutcast field is always
 * blanked. Unlike the fallback, it refreshes the list after the fields are set rather than before.
 */
package com.mivorio.dev627090.app638747;

final class TrackInfoReady implements TrackInfoCallback
{
    final AudioItem item;
    final Audio166131 audio;

    TrackInfoReady(Audio166131 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.hideProgress();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than the values of a
        // previously shown track.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateShuffleIcon();
        audio.showingTrackInfo = true;
        audio.refreshList();
        audio.showDialog(2);
    }
}
