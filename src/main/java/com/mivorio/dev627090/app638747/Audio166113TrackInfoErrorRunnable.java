/*
 * Posted when a track info lookup for Audio166113 fails. It removes dialog 3 and tells the user
 * with a long toast that the track info could not be got.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166113TrackInfoErrorRunnable
    implements Runnable
{
    final com.mivorio.dev627090.app638747.Audio166113 outer;

    Audio166113TrackInfoErrorRunnable(Audio166113 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
