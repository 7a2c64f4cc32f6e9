/*
 * Passes a loaded track result to Audio166127.showTrackInfo for its item, and keeps some error
 * messages.
 */
package com.mivorio.dev627090.app638747;

final class TrackLoadListener implements TrackLoader.LoadListener {
	final Audio166127 audio;
	final AudioItem item;

	TrackLoadListener(Audio166127 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 store the message in lastBadHtml; -2 and every other code are
		// ignored.
		switch (code) {
		case -1:
		case -3:
			audio.lastBadHtml = message;
			break;
		case -2:
		default:
			break;
		}
	}
}
