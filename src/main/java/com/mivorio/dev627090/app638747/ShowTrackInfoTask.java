package com.mivorio.dev627090.app638747;

/**
 * Like Audio166107TrackInfoCallback with null info, except prepareTrackInfoDialog runs before the track fields
 * are set, not after.
 */
final /* package */ class ShowTrackInfoTask implements Runnable {

	final Audio166107 owner;
	final AudioItem item;
	
	/* package */ ShowTrackInfoTask(Audio166107 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
    
	@Override
	public final void run() {
		// 3: loading track info dialog
		owner.removeDialog(3);
		owner.hideProgressIndicator();
		owner.prepareTrackInfoDialog();
    	owner.trackTitle = item.title;
    	owner.trackArtist = "";
    	owner.trackAlbum = "";
    	owner.trackYear = "";
    	owner.trackShoutcast = "";
    	owner.trackDescription = item.description;
    	owner.updateTrackInfoViews();
    	owner.showingTrackInfo = true;
		// 2: track info dialog
		owner.showDialog(2);
	}
}
