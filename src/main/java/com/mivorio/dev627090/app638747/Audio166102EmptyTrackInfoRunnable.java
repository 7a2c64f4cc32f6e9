/*
 * Runnable that fills the Audio166102 track info from the item alone. It removes dialog 3, hides
 * the progress indicator, clears the metadata fields and opens dialog 2.
 */
package com.mivorio.dev627090.app638747;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio166102EmptyTrackInfoRunnable implements 
	Runnable {
    final Audio166102 audio;
    final AudioItem item;
    
    Audio166102EmptyTrackInfoRunnable(Audio166102 parent, AudioItem it) {
        audio = parent;
	    item = it;
    } 
    
	@Override
	public final void run() {
		audio.removeDialog(3);
        audio.hideProgressIndicator();
        // Any open track info dialog is dismissed before its fields are replaced.
        audio.dismissTrackInfoDialog();
        audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        // prepareTrackInfoDialog runs after all six fields are set and before showingTrackInfo is
        // raised. Audio166102TrackInfoCallback keeps the same order for these two steps.
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
	
}
