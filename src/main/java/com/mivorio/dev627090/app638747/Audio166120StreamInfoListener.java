/*
 * Receives the result of a MetadataTask for one item. A loaded StreamInfo goes with that item to
 * the static Audio166120.showTrackInfo, and an error may record the returned HTML on the audio
 * screen.
 */
package com.mivorio.dev627090.app638747;

final class Audio166120StreamInfoListener implements MetadataTask.LoadListener {
	final AudioItem item;
	final Audio166120 audio;

	Audio166120StreamInfoListener(Audio166120 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		Audio166120.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String html, int browserStatusCode) {
		// Only codes -3 and -1 record the returned HTML as the last metadata error; all other
		// codes are ignored.
		switch(browserStatusCode) {
			case -3:
			case -1:
				audio.lastMetadataError = html;
				break;
			default:
				break;
		}
	}
}
