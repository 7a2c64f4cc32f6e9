/*
 * Runnable that shows dialog 2 with only the item's title and description, after removing dialog
 * 3. Artist, album, year and shoutcast are cleared to empty strings.
 */
package com.mivorio.dev627090.app638747;

final class TrackInfoUpdater implements Runnable {
    final Audio166109 owner;
    final AudioItem item;

    TrackInfoUpdater(Audio166109 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The dialog is reset and prepared before the fields change; updateTrackInfoViews then
        // pushes the new values into the views.
        owner.resetTrackInfoDialog();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
