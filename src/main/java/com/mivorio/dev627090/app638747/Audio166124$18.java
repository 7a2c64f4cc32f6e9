package com.mivorio.dev627090.app638747;

final class Audio166124$18 implements Runnable {
final Audio166124 audio;
final AudioItem item;

Audio166124$18(final Audio166124 audio, final AudioItem item) {
super();
this.audio = audio;
this.item = item;
}

@Override
public final void run() {
// Same result as a null TrackInfo in onTrackInfo, except that prepareInfoDialog runs before the
// fields are set.
audio.removeDialog(3);
audio.cancelTrackInfoTask();
audio.prepareInfoDialog();
audio.infoTitle = this.item.title;
audio.infoArtist = "";
audio.infoAlbum = "";
audio.infoYear = "";
audio.infoComment = "";
audio.infoDescription = this.item.description;
audio.updateInfoDialogText();
audio.trackInfoShown = true;
audio.showDialog(2);
}

};
