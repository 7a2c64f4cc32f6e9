/*
 * Runnable that opens the Audio166104 details dialog for an item that has no metadata. Only the
 * item's title and url go into the details fields.
 */
package com.mivorio.dev627090.app638747;

final class Audio166104EmptyTrackInfoRunnable implements Runnable {

    Audio166104EmptyTrackInfoRunnable(Audio166104 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
    	// Fills only title and URL, leaves the other fields empty, then shows the same dialog as
    	// the track-info path.
    	audio.removeDialog(3);
    	Audio166104.access$5000(audio);

    	Audio166104.access$5200(audio);
    	audio.detailsTitle = item.title;
		audio.detailsArtist = "";
    	audio.detailsAlbum = "";
    	audio.detailsYear = "";
    	audio.detailsComment = "";
    	audio.detailsUrl = item.url;

		Audio166104.access$4800(audio);
    	// detailsAvailable is raised after the static access$4800 call and before dialog 2 is
    	// requested.
    	audio.detailsAvailable = true;
    	audio.showDialog(2);
    }

    final Audio166104 audio;
    final AudioItem item;
}
