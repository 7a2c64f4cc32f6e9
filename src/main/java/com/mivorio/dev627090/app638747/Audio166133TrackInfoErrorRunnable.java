package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166133TrackInfoErrorRunnable
    implements Runnable
{

    final Audio166133 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio166133TrackInfoErrorRunnable(Audio166133 activity)
    {
        owner = activity;
    }
}
