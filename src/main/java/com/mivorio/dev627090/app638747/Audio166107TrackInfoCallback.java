package com.mivorio.dev627090.app638747;

/**
 * Fills the owner's track fields from info, or with empty strings when info is null. The fields
 * must be set before updateTrackInfoViews runs. Then the loading dialog is swapped for the
 * info dialog.
 */
final class Audio166107TrackInfoCallback implements TrackInfoCallback {

	final Audio166107 owner;
	final AudioItem item;
	
	/* package */ Audio166107TrackInfoCallback(Audio166107 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3: loading track info dialog
		owner.removeDialog(3);
		owner.hideProgressIndicator();
    	owner.trackTitle = item.title;
    	if (info!=null) {
	    	owner.trackArtist = info.artist;
	    	owner.trackAlbum = info.album;
	    	owner.trackYear = info.year;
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
		// 2: track info dialog
		owner.showDialog(2);
	}
}
