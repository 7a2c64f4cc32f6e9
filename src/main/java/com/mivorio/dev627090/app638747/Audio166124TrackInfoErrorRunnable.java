/*
 * Failure path of an Audio166124 track-info lookup: a Runnable holding only the activity, which
 * reports the failure through a long toast.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166124TrackInfoErrorRunnable implements Runnable {
final Audio166124 audio;

Audio166124TrackInfoErrorRunnable(final Audio166124 audio) {
super();
this.audio = audio;
}

@Override
public final void run() {
// Dialog 3 is removed and a toast is shown. Dialog 2 is not shown.
audio.removeDialog(3);
Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

};
