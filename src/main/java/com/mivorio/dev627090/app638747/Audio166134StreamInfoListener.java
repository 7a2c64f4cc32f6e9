/*
 * Listener for a MetadataTask load on one AudioItem. A loaded StreamInfo goes with the item to
 * Audio166134.showTrackInfo, while some failures record their URL in the shared lastBadHtml field.
 */
package com.mivorio.dev627090.app638747;

final class Audio166134StreamInfoListener implements MetadataTask.LoadListener {
	private final Audio166134 audio;
	private final AudioItem item;

	Audio166134StreamInfoListener(Audio166134 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}

	/**
	 * Error codes other than -3 and -1 are dropped and leave lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String url, int errorCode) {
		// Only these error codes keep their URL
		switch (errorCode) {
		case -3:
		case -1:
			// A later -3 or -1 error overwrites any URL stored earlier.
			this.audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
