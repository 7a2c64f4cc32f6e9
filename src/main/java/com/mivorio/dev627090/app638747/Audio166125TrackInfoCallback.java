/*
 * Completion callback for a tag lookup on one AudioItem of an Audio166125, with this$0 holding the
 * activity and val$a the item. It writes the item's title and description and the tag values into
 * the activity's fields. It then calls prepareTrackInfoView, sets showingTrackInfo, calls
 * resetTrackInfoState and shows dialog 2, in that order.
 */
package com.mivorio.dev627090.app638747;

final class Audio166125TrackInfoCallback implements TrackInfoCallback {
    final Audio166125 this$0;
    final AudioItem val$a;

    Audio166125TrackInfoCallback(final Audio166125 audio166125, final AudioItem val$a) {
        this.this$0=audio166125;
        this.val$a=val$a;
    }

    /**
     * Closes dialog 3 and the refresh indicator, then fills the track info fields. A null
     * trackInfo sets artist, album and year to empty strings instead of null. The Shoutcast field
     * is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshProgress();
        // The title always comes from the item, so a tag title carried by the TrackInfo is never
        // shown.
        this.this$0.trackInfoTitle=val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist=trackInfo.artist;
            this.this$0.trackInfoAlbum=trackInfo.album;
            this.this$0.trackInfoYear=trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist="";
            this.this$0.trackInfoAlbum="";
            this.this$0.trackInfoYear="";
        }
        this.this$0.trackInfoShoutcast="";
        this.this$0.trackInfoDescription=val$a.description;
        this.this$0.prepareTrackInfoView();
        this.this$0.showingTrackInfo=true;
        // Runs after the fields are filled and before dialog 2 is shown.
        this.this$0.resetTrackInfoState();
        this.this$0.showDialog(2);
    }
}
