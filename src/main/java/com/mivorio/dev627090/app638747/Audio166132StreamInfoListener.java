/*
 * Listener given to a StreamInfoLoader for one AudioItem of an Audio166132. A successful load goes
 * to showTrackInfo with that item, and an error can only change the activity's lastBadHtml field.
 */
package com.mivorio.dev627090.app638747;

final class Audio166132StreamInfoListener implements StreamInfoLoader.LoadListener {

	final Audio166132 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		this$0.showTrackInfo(val$audioItem, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Codes -1 and -3 keep the error text in lastBadHtml; every other code is ignored.
		switch (code) {
		case -1: 
		case -3: 
			this$0.lastBadHtml = url;
			// fall through

		default:
			return;
		}
	}

	Audio166132StreamInfoListener(Audio166132 activity, AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}
}
