/*
 * Runnable that opens the Audio166100 track info dialog using the item alone. It removes dialog 3,
 * hides the refresh progress, fills the six track info fields from the item's title and
 * description, and shows dialog 2.
 */
package com.mivorio.dev627090.app638747;

 final class Audio166100EmptyTrackInfoRunnable implements Runnable {
	
	Audio166100EmptyTrackInfoRunnable(Audio166100 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	final Audio166100 owner;
	final AudioItem item; 
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		// Here prepareTrackInfoDialog runs before the fields are written, whereas
		// Audio166100TrackInfoCallback calls it just before showDialog(2).
		owner.prepareTrackInfoDialog();
		
		// This fallback shows only the item's title and description. The other fields are cleared
		// so values from an earlier track never appear.
		owner.trackInfoTitle = item.title; 
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
 		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} //run
}
