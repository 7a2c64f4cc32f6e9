/*
 * Runnable created with one item. When run on Audio166122, it removes dialog 3, hides the refresh
 * progress, sets every track info field, sets showingTrackInfo to true and only then shows dialog
 * 2.
 */
package com.mivorio.dev627090.app638747;

final class Audio166122EmptyTrackInfoRunnable
	implements Runnable
{
	final Audio166122 audio;
	final AudioItem item;

	Audio166122EmptyTrackInfoRunnable(Audio166122 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the track dialog using only the item's title and description; every looked-up
		// field is blanked.
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
