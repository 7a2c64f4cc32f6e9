/*
 * Callback bound at construction to one Audio166135 screen and one item. onTrackInfo removes
 * dialog 3, calls resetTrackInfoFields, writes the six track-info fields (artist, album and year
 * from the result), calls updateTrackInfoViews, sets showingTrackInfo, calls setTrackInfoVisible
 * and only then shows dialog 2.
 */
package com.mivorio.dev627090.app638747;

/**
 * Fills the track-info fields for val$item and swaps dialog 3 for dialog 2.
 */
final class Audio166135TrackInfoCallback implements TrackInfoListener {
    final Audio166135 this$0;
    final AudioItem val$item;

    Audio166135TrackInfoCallback(Audio166135 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio166135.resetTrackInfoFields(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks the artist, album and year fields so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always blanked in this path, even when trackInfo carries values.
        this.this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, not from trackInfo.
        this.this$0.trackInfoDescription = this.val$item.description;
        // Called only after all six fields hold this item's values.
        Audio166135.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio166135.setTrackInfoVisible(this.this$0);
        // The fields are set before showDialog so the dialog opens with the new values.
        this.this$0.showDialog(2);
    }
}
