/*
 * Sends a loaded TrackResult to owner.showTrackInfo for the item. On error it only records the
 * URL.
 */
package com.mivorio.dev627090.app638747;

final class TrackLoadCallback implements TrackResultLoader.LoadCallback {
    final Audio166128 owner;
    final AudioItem item;

    TrackLoadCallback(final Audio166128 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackResult info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int errCode) {
        // Only error codes -3 and -1 store the URL in owner.lastBadHtml. Any other code is
        // ignored.
        switch(errCode) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }
}
