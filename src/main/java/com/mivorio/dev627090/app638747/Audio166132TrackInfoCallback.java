/*
 * Applies a tag lookup result for one AudioItem to an Audio166132. The steps run as
 * removeDialog(3), fadeToPrevVolumeIfFadingIn, the field writes, writePlayerPrefs, setting
 * showingTrackInfo, hideControlsAndNotification and finally showDialog(2).
 */
package com.mivorio.dev627090.app638747;

final class Audio166132TrackInfoCallback implements TrackInfoCallback {

	final Audio166132 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, then dialog 2 shows the collected fields.
		this$0.removeDialog(3);

		this$0.fadeToPrevVolumeIfFadingIn();
		// The title comes from the item, never from the TrackInfo.
		this$0.trackInfoTitle = val$audioItem.title;

		// A null trackInfo still opens the dialog, with blank artist, album and year, alongside
		// the item's own title and description.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Blanked whether or not a TrackInfo arrived, so an earlier value never remains.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;

		this$0.writePlayerPrefs();
		this$0.showingTrackInfo = true;
		this$0.hideControlsAndNotification();
		this$0.showDialog(2);
	}

	Audio166132TrackInfoCallback(Audio166132 activity, AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}
}
