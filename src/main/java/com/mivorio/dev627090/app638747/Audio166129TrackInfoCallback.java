/*
 * Completion callback for a tag lookup on one AudioItem of an Audio166129. The item supplies the
 * title and description, and the TrackInfo supplies artist, album and year. The activity is then
 * updated through access$4800, showingTrackInfo, access$5200 and showDialog(2), in that order.
 */
package com.mivorio.dev627090.app638747;

final class Audio166129TrackInfoCallback implements TrackInfoCallback {
	final Audio166129 audio;
	final AudioItem item;

	Audio166129TrackInfoCallback(Audio166129 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio166129.access$5000(this.audio);
		// The title comes from the item on both branches below.
		this.audio.trackInfoTitle = this.item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if(trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		// Always cleared for this callback.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio166129.access$4800(this.audio);
		this.audio.showingTrackInfo = true;
		Audio166129.access$5200(this.audio);
		this.audio.showDialog(2);
		return;
	}
}
