/*
 * Receives the result of a track info lookup for one item. It fills the Audio166122 screen's track
 * info fields from that result and from the item's title and description, then shows dialog 2.
 * Dialog 3 is removed and the refresh progress hidden first, and prepareTrackInfoDialog runs just
 * before dialog 2 is shown.
 */
package com.mivorio.dev627090.app638747;

final class Audio166122TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio166122 audio;
	final AudioItem item;

	Audio166122TrackInfoCallback(Audio166122 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are set to empty strings so the dialog does
		// not show the previous track's values.
		if(trackInfo != null){
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
