package com.mivorio.dev627090.app638747;

final class Audio166124$17 implements TrackInfoCallback {
final Audio166124 audio;
final AudioItem item;

Audio166124$17(final Audio166124 audio, final AudioItem item) {
super();
this.audio = audio;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
// Dialog 3 is removed and the info task cancelled before the fields are filled and dialog 2 is
// shown.
audio.removeDialog(3);
audio.cancelTrackInfoTask();
audio.infoTitle = this.item.title;
if (info != null) {
audio.infoArtist = info.artist;
audio.infoAlbum = info.album;
audio.infoYear = info.year;
}
else {
// When no tags arrive, these fields show as empty strings rather than the previous track's values.
audio.infoArtist = "";
audio.infoAlbum = "";
audio.infoYear = "";
}
audio.infoComment = "";
audio.infoDescription = this.item.description;
audio.updateInfoDialogText();
audio.trackInfoShown = true;
audio.prepareInfoDialog();
audio.showDialog(2);
}

};
