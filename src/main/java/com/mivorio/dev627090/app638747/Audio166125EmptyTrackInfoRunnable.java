/*
 * Runnable that shows an Audio166125's track-info dialog for an item whose tags are unavailable.
 * this$0 is the activity whose fields and dialogs it changes, and val$a is the item that supplies
 * the title and description.
 */
package com.mivorio.dev627090.app638747;

final class Audio166125EmptyTrackInfoRunnable implements Runnable {
    final Audio166125 this$0;
    final AudioItem val$a;

    Audio166125EmptyTrackInfoRunnable(final Audio166125 audio166125, final AudioItem val$a) {
        this.this$0=audio166125;
        this.val$a=val$a;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description; every other track
     * info field is set to empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshProgress();
        // Here resetTrackInfoState runs before the fields are written, whereas
        // Audio166125TrackInfoCallback calls it after them, just before showDialog(2).
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle=val$a.title;
        this.this$0.trackInfoArtist="";
        this.this$0.trackInfoAlbum="";
        this.this$0.trackInfoYear="";
        this.this$0.trackInfoShoutcast="";
        this.this$0.trackInfoDescription=val$a.description;
        this.this$0.prepareTrackInfoView();
        this.this$0.showingTrackInfo=true;
        this.this$0.showDialog(2);
    }
}
