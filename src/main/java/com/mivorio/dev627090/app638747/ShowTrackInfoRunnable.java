/*
 * Fills the Audio166127 track-info fields for an item that has only a title and description,
 * blanking artist, album, year and shoutcast, then removes dialog 3, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio166127 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio166127 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTimer();
		audio.prepareDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoLayout();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
