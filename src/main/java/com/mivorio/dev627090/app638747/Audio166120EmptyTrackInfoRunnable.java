/*
 * Runnable that swaps dialog 3 for dialog 2 on the given Audio166120. It fills the track info
 * fields from the item's title and description only, and blanks artist, album, year and stream
 * text.
 */
package com.mivorio.dev627090.app638747;

final class Audio166120EmptyTrackInfoRunnable implements Runnable {

	final AudioItem item;

	final Audio166120 audio;

	Audio166120EmptyTrackInfoRunnable(Audio166120 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.resetTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
