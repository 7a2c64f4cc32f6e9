/*
 * Callback that turns a TrackInfo lookup for one AudioItem into the Audio166134 track-info dialog.
 * It closes dialog 3, copies title and description from the item and artist, album and year from
 * the result, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class Audio166134TrackInfoCallback implements TrackInfoCallback {
	final Audio166134 audio;
	final AudioItem item;
	Audio166134TrackInfoCallback(Audio166134 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.hideRefreshProgress();
		this.audio.trackInfoTitle = this.item.title;
		// When info is null, the dialog shows the same blank artist, album and year as the
		// empty-info runnable.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Shoutcast text is blank on both branches.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// Here the dialog is prepared after the views are updated, unlike the empty-info runnable,
		// which prepares it first.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
