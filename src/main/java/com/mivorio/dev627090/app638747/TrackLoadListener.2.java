/*
 * Listener for a DirectRetriever load. It forwards a StreamInfo result to owner.postTrackInfo
 * together with the item, and on error it may keep the message on the owner.
 */
package com.mivorio.dev627090.app638747;

final class TrackLoadListener implements DirectRetriever.LoadListener {
    final Audio166109 owner;
    final AudioItem item;

    TrackLoadListener(Audio166109 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        owner.postTrackInfo(item, info);
    }

    @Override
    public final void onError(String msg, int status) {
        // Only statuses -3 and -1 store msg in owner.lastBadHtml; any other status drops the
        // message.
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = msg;
                break;
            default:
                break;
        }
    }
}
