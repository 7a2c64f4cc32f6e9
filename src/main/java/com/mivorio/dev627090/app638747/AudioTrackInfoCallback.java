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
		audio.stopTrackInfoLoading();
		audio.infoTitle = item.title;
		// Null track info leaves blank artist, album and genre fields. The comment is always
		// cleared.
		if (trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		// The track image is loaded before showingTrackInfo is set and the dialog is shown.
		audio.loadTrackImage();
		audio.showingTrackInfo = true;
		audio.fetchNewImage();
		audio.showDialog(2);
	}
}
