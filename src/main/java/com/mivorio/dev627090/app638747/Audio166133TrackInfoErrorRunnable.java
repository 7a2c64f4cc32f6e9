/*
 * Posted to report a failed track info lookup on an Audio166133 owner.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166133TrackInfoErrorRunnable
    implements Runnable
{

    /**
     * Only the owner is needed, and the toast also uses it as its Context.
     */
    final Audio166133 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio166133TrackInfoErrorRunnable(Audio166133 activity)
    {
        owner = activity;
    }
}
