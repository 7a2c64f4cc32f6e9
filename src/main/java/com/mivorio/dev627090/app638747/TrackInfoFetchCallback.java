/*
 * Handles a TrackInfoListener result for an AudioItem. It removes dialog 3 and the refresh
 * progress, and fills the owner's fields with the item's title and description plus artist, album
 * and year from the info. It then marks track info as showing, refreshes the views and opens
 * dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class TrackInfoFetchCallback implements TrackInfoListener {
    final Audio166128 owner;
    final AudioItem item;

    TrackInfoFetchCallback(final Audio166128 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with the artist, album and year fields blanked.
        if(info == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        else {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
