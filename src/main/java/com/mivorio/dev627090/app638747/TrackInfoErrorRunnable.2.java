/*
 * Runnable that removes dialog 3 on its owner and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio166109 owner;

    TrackInfoErrorRunnable(Audio166109 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
