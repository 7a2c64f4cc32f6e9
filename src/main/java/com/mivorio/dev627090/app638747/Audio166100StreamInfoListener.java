/*
 * Receives a MetadataTask result for one item. A loaded StreamInfo goes straight to the owner's
 * showTrackInfo, together with the item captured at construction. An error can at most record the
 * failing URL on the owner.
 */
package com.mivorio.dev627090.app638747;

/**
 * Metadata load callback for a stream item.
 */
 final class Audio166100StreamInfoListener implements MetadataTask.LoadListener {
	
	Audio166100StreamInfoListener(Audio166100 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	final Audio166100 owner;
	final AudioItem item;
	
	@Override
	public final void onLoaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 store the URL as lastBadHtml. Any other code is ignored.
		switch (code) {
		case -1:
		case -3:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
	
}
