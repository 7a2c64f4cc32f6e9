/*
 * Holds an Audio166129 and one AudioItem for a MetadataTask. onLoaded hands the activity, the item
 * and the StreamInfo to the static access$3000, and onError touches nothing but the activity's
 * lastBadHtml field.
 */
package com.mivorio.dev627090.app638747;

/**
 * Passes loaded stream info on to the activity. Errors are recorded and not reported.
 */
final class Audio166129StreamInfoListener implements MetadataTask.LoadListener {
	final Audio166129 audio;
	final AudioItem item;

	Audio166129StreamInfoListener(Audio166129 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		Audio166129.access$3000(this.audio, this.item, streamInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message; every other code is dropped.
		switch(code) {
			case -3:
			case -1:
				this.audio.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
