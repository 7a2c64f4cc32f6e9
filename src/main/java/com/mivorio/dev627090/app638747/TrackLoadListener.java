package com.mivorio.dev627090.app638747;

final class TrackLoadListener implements MetadataTask.LoadListener {
	final Audio166097 owner;
	final AudioItem item;
	
	TrackLoadListener(Audio166097 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorNumber) {
		// Only codes -3 and -1 keep their url in lastErrorHtml. Every other code is dropped.
		switch(errorNumber) {
		case -3:
		case -1:
			this.owner.lastErrorHtml = url;
			break;
		default:
			break;
		}
	}
}
