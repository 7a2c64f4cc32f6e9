/*
 * Failure path for a track-info request on an Audio166136 screen: it drops dialog 3 and shows a
 * long toast with the unable_to_get_track_info text over that activity.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166136TrackInfoErrorRunnable
    implements Runnable
{

    Audio166136TrackInfoErrorRunnable(Audio166136 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the toast so it does not stay open after the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio166136 outer;
}
