/*
 * Closes dialog 3 on the Audio166127 instance and shows a long toast saying that track info could
 * not be obtained.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio166127 audio;

	TrackInfoFailedRunnable(Audio166127 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
