/*
 * Receives the outcome of a MetadataTask for one AudioItem on behalf of an Audio166124. A loaded
 * StreamInfo goes to showTrackInfo together with that item, and an error can only update the
 * activity's lastBadHtml field.
 */
package com.mivorio.dev627090.app638747;

final class Audio166124StreamInfoListener implements MetadataTask.LoadListener {
final Audio166124 audio;
final AudioItem item;

Audio166124StreamInfoListener(final Audio166124 audio, final AudioItem item) {
super();
this.audio = audio;
this.item = item;
}

@Override
public final void onLoaded(StreamInfo info) {
audio.showTrackInfo(this.item, info);
}

@Override
public final void onError(String url, int errCode) {
// Only codes -3 and -1 keep the URL in lastBadHtml. All other codes are dropped.
switch (errCode) {
case -3:
case -1:
audio.lastBadHtml = url;
break;
default:
break;
}
}
}
