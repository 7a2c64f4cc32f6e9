/*
 * Applies the result of a tag lookup for one AudioItem to an Audio166124. The item supplies the
 * title and description, the TrackInfo supplies artist, album and year, and dialog 2 is then shown
 * with showingTrackInfo set.
 */
package com.mivorio.dev627090.app638747;

final class Audio166124TrackInfoCallback implements TrackInfoCallback {
final Audio166124 audio;
final AudioItem item;

Audio166124TrackInfoCallback(final Audio166124 audio, final AudioItem item) {
super();
this.audio = audio;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
// Dialog 3 is removed and the refresh progress hidden before the fields are filled and dialog 2 is
// shown.
audio.removeDialog(3);
audio.hideRefreshProgress();
audio.trackInfoTitle = this.item.title;
if (info != null) {
audio.trackInfoArtist = info.artist;
audio.trackInfoAlbum = info.album;
audio.trackInfoYear = info.year;
}
else {
// When no tags arrive, these fields show as empty strings rather than the previous track's values.
audio.trackInfoArtist = "";
audio.trackInfoAlbum = "";
audio.trackInfoYear = "";
}
// Blanked on both branches, since nothing from a TrackInfo is ever written to it.
audio.trackInfoShoutcast = "";
audio.trackInfoDescription = this.item.description;
audio.updateTrackInfoViews();
audio.showingTrackInfo = true;
audio.prepareTrackInfoDialog();
audio.showDialog(2);
}

};
