package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio166128 owner;

    TrackInfoErrorRunnable(final Audio166128 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not left
        // behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
