/*
 * Fills the Audio166104 details fields for one item from a TrackInfo result and opens dialog 2.
 * Title and url come from the item, artist, album and year come from the result, and the comment
 * is always emptied.
 */
package com.mivorio.dev627090.app638747;

final class Audio166104TrackInfoCallback implements TrackInfoListener {

    Audio166104TrackInfoCallback(Audio166104 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
    	Audio166104.access$5000(audio);
    	audio.detailsTitle = item.title;
    	// A null info still opens the details, with empty artist, album and year, so no values
    	// from an earlier track remain.
    	if (null != info) {
    		audio.detailsArtist = info.artist;
    		audio.detailsAlbum = info.album;
        	audio.detailsYear = info.year;
    	} else {
    		audio.detailsArtist = "";
    		audio.detailsAlbum = "";
        	audio.detailsYear = "";
    	}
    	audio.detailsComment = "";
    	audio.detailsUrl = item.url;

    	Audio166104.access$4800(audio);
    	audio.detailsAvailable = true;
    	// Here access$5200 runs after the fields are set. Audio166104EmptyTrackInfoRunnable calls
    	// it before writing them.
    	Audio166104.access$5200(audio);
    	audio.showDialog(2);
    }

    final Audio166104 audio;
    final AudioItem item;
}
