/*
 * Shows track dialog 2 without looked-up metadata. It removes dialog 3 and the progress indicator,
 * takes the title and description from the item, and blanks the artist, album, year and shoutcast
 * fields before the views are refreshed.
 */
package com.mivorio.dev627090.app638747;

final class AudioTrackInfoRunnable implements Runnable
{
	final Audio166116 audio;
	final AudioItem item;

	AudioTrackInfoRunnable(Audio166116 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideProgressIndicator();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
