/*
 * Callback for a CacheCheckTask on one item. A TrackResult is passed with the item to the static
 * Audio166104.access$3000, and an error may leave its message in the owner's errorMessage.
 */
package com.mivorio.dev627090.app638747;

final class Audio166104StreamInfoListener implements CacheCheckTask.LoadCallback {

    Audio166104StreamInfoListener(Audio166104 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio166104.access$3000(audio, item, result);
    }

    @Override
    public final void onError(String message, int e) {
    	// Only codes -3 and -1 record the message. Every other code is ignored.
    	switch (e) {
	    case -3:
	    case -1:
			audio.errorMessage = message;
			break;
	    default:
			break;
    	}
    }

    final Audio166104 audio;
    final AudioItem item;
}
