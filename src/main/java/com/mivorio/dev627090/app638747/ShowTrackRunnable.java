/*
 * Posted to Audio166097 to close dialog 3, fill the track fields from the AudioItem alone with
 * artist, album, year and shoutcast blank, refresh the views and show dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class ShowTrackRunnable implements Runnable {
	final Audio166097 owner;
	final AudioItem item;	
	
	ShowTrackRunnable(Audio166097 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		this.owner.hideProgressIndicator();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = this.item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
