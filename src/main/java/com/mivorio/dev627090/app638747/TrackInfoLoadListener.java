package com.mivorio.dev627090.app638747;

final class TrackInfoLoadListener implements MetadataTask.LoadListener {

	final Audio166107 owner;
	final AudioItem item;
	
	/* package */ TrackInfoLoadListener(Audio166107 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
    public final void onError(String url, int reason) {
		// Only reasons -3 and -1 record the url in lastBadHtml. Other reasons are ignored.
		switch (reason) {
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
    }
}
