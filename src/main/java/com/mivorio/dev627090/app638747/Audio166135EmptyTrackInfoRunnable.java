/*
 * Runnable with the same fallback flow as the Audio166134 variant, but run against Audio166135. It
 * calls its static helpers with the instance passed in explicitly, then fills title and
 * description from the item and blanks the other fields.
 */
package com.mivorio.dev627090.app638747;

/**
 * Shows the track-info dialog with only the item's title and description; every looked-up field is
 * blank.
 */
final class Audio166135EmptyTrackInfoRunnable implements Runnable {
    /**
     * This is the Audio166135 instance, set once in the constructor, whose fields and dialogs this
     * runnable changes.
     */
    final Audio166135 this$0;
    final AudioItem val$item;

    Audio166135EmptyTrackInfoRunnable(Audio166135 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Both static helpers run before any field is assigned, so the values set below are the
        // ones updateTrackInfoViews sees.
        Audio166135.resetTrackInfoFields(this.this$0);
        Audio166135.setTrackInfoVisible(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio166135.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        // The views are updated and showingTrackInfo is set before the dialog opens.
        this.this$0.showDialog(2);
    }
}
