/*
 * Runnable that opens an Audio166124's track-info dialog for one AudioItem whose tags are
 * unavailable. It keeps the item's own title and description and sets artist, album, year and
 * shoutcast to empty strings.
 */
package com.mivorio.dev627090.app638747;

final class Audio166124EmptyTrackInfoRunnable implements Runnable {
final Audio166124 audio;
final AudioItem item;

Audio166124EmptyTrackInfoRunnable(final Audio166124 audio, final AudioItem item) {
super();
this.audio = audio;
this.item = item;
}

@Override
public final void run() {
// Same result as a null TrackInfo in onTrackInfo, except that prepareTrackInfoDialog runs before the
// fields are set.
audio.removeDialog(3);
audio.hideRefreshProgress();
audio.prepareTrackInfoDialog();
audio.trackInfoTitle = this.item.title;
audio.trackInfoArtist = "";
audio.trackInfoAlbum = "";
audio.trackInfoYear = "";
audio.trackInfoShoutcast = "";
audio.trackInfoDescription = this.item.description;
audio.updateTrackInfoViews();
audio.showingTrackInfo = true;
audio.showDialog(2);
}

};
