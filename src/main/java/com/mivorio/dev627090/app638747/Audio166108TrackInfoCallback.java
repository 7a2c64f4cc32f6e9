/*
 * MusicInfoListener for one item on Audio166108. It closes dialog 3 and restores the orientation,
 * then writes the track info fields from the item and the optional MusicInfo. Last, it stops the
 * progress handler and opens dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class Audio166108TrackInfoCallback implements MusicInfoListener
{
    /**
     * @see MusicInfoListener#onMusicInfo(MusicInfo)
     */
    @Override
    public final void onMusicInfo(MusicInfo musicInfo)
    {
		audio.removeDialog(3);
		audio.restoreOrientation();

		audio.trackInfoTitle = item.title;
		// A null musicInfo still shows the track info. Artist, album and year are set to empty
		// strings, and the title and description come from the item.
		if (musicInfo != null)
    	{
    		audio.trackInfoArtist = musicInfo.artist;
    		audio.trackInfoAlbum = musicInfo.album;
    		audio.trackInfoYear = musicInfo.year;
    	}
    	else
    	{
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    // showTrackInfo is called only after all six fields hold the values for this item.
	    audio.showTrackInfo();
		audio.showingTrackInfo = true;
		audio.stopProgressHandlerDelayed();
		audio.showDialog(2);
    }

 	
	Audio166108TrackInfoCallback(Audio166108 activity, AudioItem audioItem)
	{
		audio = activity;item = audioItem;
	}
	
 	final Audio166108 audio;
 	final AudioItem item;
}
