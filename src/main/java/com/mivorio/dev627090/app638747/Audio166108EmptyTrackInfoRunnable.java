/*
 * Runnable that shows the Audio166108 track info dialog using only the item's title and
 * description. Dialog 3 is closed and the orientation restored first.
 */
package com.mivorio.dev627090.app638747;

final class Audio166108EmptyTrackInfoRunnable implements Runnable
{

	@Override
	public final void run()
	{
		// This gives the same result as a null MusicInfo in Audio166108TrackInfoCallback, except that the
		// progress handler is stopped before the fields are set.
		audio.removeDialog(3);
		audio.restoreOrientation();
		audio.stopProgressHandlerDelayed();
		audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
		// showTrackInfo runs once all six fields hold the new values, and before showingTrackInfo
		// is raised.
		audio.showTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio166108EmptyTrackInfoRunnable(Audio166108 activity, AudioItem audioItem)
	{
		audio = activity; item = audioItem;
	}
	
 	final Audio166108 audio;
 	final AudioItem item;
}
