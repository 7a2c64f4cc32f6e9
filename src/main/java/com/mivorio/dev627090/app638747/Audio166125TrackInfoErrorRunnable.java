/*
 * Failure path of an Audio166125 track-info lookup: a Runnable holding only the activity, which
 * leaves the track-info fields and showingTrackInfo as they were.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166125TrackInfoErrorRunnable implements Runnable {
    final Audio166125 this$0;

    Audio166125TrackInfoErrorRunnable(final Audio166125 this$0) {
        this.this$0=this$0;
    }

    /**
     * Closes dialog 3 and tells the user that track info could not be fetched.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
