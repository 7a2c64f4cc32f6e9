/*
 * Failure path for a track-info request on an Audio166135 screen: dialog 3 is removed, then a long
 * unable_to_get_track_info toast is shown over that same activity.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166135TrackInfoErrorRunnable implements Runnable {
    final Audio166135 this$0;

    Audio166135TrackInfoErrorRunnable(Audio166135 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
