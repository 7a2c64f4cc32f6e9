/*
 * Runnable that removes dialog 3 from the given Audio166131 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{
    final Audio166131 audio;

    TrackInfoFailure(Audio166131 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
