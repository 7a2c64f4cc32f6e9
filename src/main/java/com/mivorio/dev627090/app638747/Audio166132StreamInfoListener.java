package com.mivorio.dev627090.app638747;

final class Audio166132StreamInfoListener implements StreamInfoLoader.LoadListener {

	final Audio166132 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onLoaded(StreamInfo streaminfo) {
		this$0.showTrackInfo(val$audioItem, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -1 and -3 keep the error text in lastBadHtml; every other code is ignored.
		switch (i) {
		case -1: 
		case -3: 
			this$0.lastBadHtml = s;
			// fall through

		default:
			return;
		}
	}

	Audio166132StreamInfoListener(Audio166132 audio166132, AudioItem audioitem) {
		this$0 = audio166132;
		val$audioItem = audioitem;
	}
}
