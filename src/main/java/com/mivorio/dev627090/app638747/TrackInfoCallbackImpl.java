/*
 * Fills the owner's track fields from the AudioItem plus optional TrackInfo, refreshes the views
 * and shows dialog 2 after closing dialog 3.
 */
package com.mivorio.dev627090.app638747;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio166097 owner;
	final AudioItem item;
	
	TrackInfoCallbackImpl (Audio166097 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		this.owner.hideProgressIndicator();
		owner.trackTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings instead of null.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
