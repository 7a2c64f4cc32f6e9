/*
 * Applies a track info result for one item to Audio166102. Dialog 3 and the progress indicator are
 * removed. Title and description come from the item, artist, album and year from the result, and
 * dialog 2 is then shown.
 */
package com.mivorio.dev627090.app638747;

/**
 * Shows the track info dialog for one item once its metadata arrives.
 */
final class Audio166102TrackInfoCallback implements 
	TrackInfoCallback {
    final Audio166102 audio;
    final AudioItem item;
    
    Audio166102TrackInfoCallback(Audio166102 parent, AudioItem it) {
        audio = parent;
	    item = it;
    }
	
	@Override
	public final void onTrackInfo(final TrackInfo meta) {
        audio.removeDialog(3);
        audio.hideProgressIndicator();
		audio.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are blanked so that values from an earlier
		// track are not shown.
		if (meta != null) {
			audio.trackInfoArtist = meta.artist;
			audio.trackInfoAlbum = meta.album;
			audio.trackInfoYear = meta.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        // The fields must be set and prepared before the dialog is shown.
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        // Any track info dialog still open is dismissed here, after the flag is raised and just
        // before dialog 2 is requested again. Audio166102EmptyTrackInfoRunnable instead dismisses
        // before writing any field.
        audio.dismissTrackInfoDialog();
        audio.showDialog(2);
	}
}
