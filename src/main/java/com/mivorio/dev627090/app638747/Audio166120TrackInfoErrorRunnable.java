/*
 * Runnable that closes dialog 3 on the Audio166120 screen and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166120TrackInfoErrorRunnable implements Runnable {

	final Audio166120 audio;

	Audio166120TrackInfoErrorRunnable(Audio166120 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
