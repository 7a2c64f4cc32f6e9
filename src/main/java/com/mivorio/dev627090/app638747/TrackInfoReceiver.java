/*
 * Callback that fills the owner's track-info fields from a TrackInfo result and the item, then
 * shows dialog 2 after removing dialog 3. Artist, album and year come from the result, while title
 * and description come from the item.
 */
package com.mivorio.dev627090.app638747;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio166109 owner;
    final AudioItem item;

    TrackInfoReceiver(Audio166109 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values left over from an earlier track
        // are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared after all fields are set and the views refreshed; showDialog(2)
        // then displays it.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
