/*
 * Runnable that swaps dialog 3 for track-info dialog 2 when no track details exist. It keeps only
 * the item's title and description, blanks artist, album, year and shoutcast on the shared
 * Audio166134 fields, then refreshes the views.
 */
package com.mivorio.dev627090.app638747;

// Display fallback dialog
final class Audio166134EmptyTrackInfoRunnable implements Runnable {
	final Audio166134 audio;
	final AudioItem item;
	Audio166134EmptyTrackInfoRunnable(Audio166134 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.hideRefreshProgress();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		// Setting this flag just before showDialog(2) marks the info dialog as open.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
