/*
 * Runnable holding an Audio166132 and the AudioItem whose tags were unavailable. Between removing
 * dialog 3 and showing dialog 2 it calls fadeToPrevVolumeIfFadingIn, hideControlsAndNotification
 * and writePlayerPrefs. Audio166132TrackInfoCallback calls the same three, but
 * hideControlsAndNotification last.
 */
package com.mivorio.dev627090.app638747;

/**
 * Shows track info with no metadata: artist, album, year and shoutcast are blanked, leaving the
 * item's title and description.
 */
final class Audio166132EmptyTrackInfoRunnable
	implements Runnable {

	final Audio166132 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void run() {
		this$0.removeDialog(3);

		this$0.fadeToPrevVolumeIfFadingIn();
		this$0.hideControlsAndNotification();

		this$0.trackInfoTitle = val$audioItem.title;

		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;

		this$0.writePlayerPrefs();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio166132EmptyTrackInfoRunnable(Audio166132 activity, AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}
}
