/*
 * Runnable that reports a failed details lookup on Audio166104 with a long toast. The details
 * fields and detailsAvailable keep their values.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166104TrackInfoErrorRunnable implements Runnable {

    Audio166104TrackInfoErrorRunnable(Audio166104 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
    	 // Dismisses the dialog first, then shows the failure as a long toast.
    	 audio.removeDialog(3);
    	 Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio166104 audio;
}
