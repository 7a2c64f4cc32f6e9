/*
 * Fills the owner's track-info fields from an AudioItem alone and shows it. It removes dialog 3,
 * hides the refresh progress, refreshes the views, takes the title and description from the item
 * and blanks artist, album, year and shoutcast. It then marks track info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev627090.app638747;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio166128 owner;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(final Audio166128 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
