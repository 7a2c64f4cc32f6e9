/*
 * Runnable for an Audio166129 item with no readable tags, holding the activity and the item. It
 * calls the accessors access$5000 and access$5200 before writing the fields and access$4800 after
 * them. Audio166129TrackInfoCallback instead calls access$5200 last, after access$4800.
 */
package com.mivorio.dev627090.app638747;

/**
 * Shows the same dialog as a null track-info result, with the title and description only.
 */
final class Audio166129EmptyTrackInfoRunnable implements Runnable {
	final Audio166129 audio;
	final AudioItem item;

	Audio166129EmptyTrackInfoRunnable(Audio166129 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio166129.access$5000(this.audio);
		Audio166129.access$5200(this.audio);
		// Artist, album, year and shoutcast are cleared so values from an earlier track are not
		// shown.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio166129.access$4800(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		return;
	}
}
