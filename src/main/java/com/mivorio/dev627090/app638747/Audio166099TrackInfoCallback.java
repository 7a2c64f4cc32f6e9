/*
 * Receives a track info result for one stored item and copies it, with the item's title and
 * description, into the owner's trackInfo fields. Dialog 3 and the refresh progress are dismissed
 * first. showingTrackInfo is set and prepareTrackInfoDialog runs before showDialog(2) is called.
 */
package com.mivorio.dev627090.app638747;

 final class Audio166099TrackInfoCallback implements TrackInfoCallback {
	
	Audio166099TrackInfoCallback(Audio166099 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	final Audio166099 owner;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		
		owner.trackInfoTitle = item.title; 
		// A null result still opens the dialog. Artist, album and year are cleared so values from
		// an earlier track are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
