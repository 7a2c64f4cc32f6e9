/*
 * Callback for the track info lookup of one item. It fills the Audio166120 screen's track info
 * fields from the TrackInfo result and the item, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class Audio166120TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;

	final Audio166120 audio;

	Audio166120TrackInfoCallback(Audio166120 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new values.
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no earlier track's values stay in those
		// fields.
		if(trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoViews();
		audio.showDialog(2);
	}
}
