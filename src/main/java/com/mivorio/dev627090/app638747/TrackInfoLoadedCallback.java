/*
 * Takes a looked-up TrackInfo for an item and fills the Audio166127 track-info fields, with title
 * and description taken from the item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio166127 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio166127 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		audio.stopTimer();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoLayout();
		audio.showingTrackInfo = true;
		audio.prepareDialog();
		audio.showDialog(2);
	}
}
