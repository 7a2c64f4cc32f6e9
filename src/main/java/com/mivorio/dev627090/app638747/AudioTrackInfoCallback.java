package com.mivorio.dev627090.app638747;

final class AudioTrackInfoCallback implements TrackInfoCallback
{
	final Audio166116 audio;
	final AudioItem item;

	AudioTrackInfoCallback(Audio166116 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and loading stopped before dialog 2 is shown.
		audio.removeDialog(3);
		audio.hideProgressIndicator();
		audio.trackTitle = item.title;
		// Null track info leaves blank artist, album and year fields. The comment is always
		// cleared.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// The dialog scroll is reset before showingTrackInfo is set and the dialog is shown.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
