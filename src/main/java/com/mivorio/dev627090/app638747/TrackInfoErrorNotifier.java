/*
 * A Runnable that closes dialog 3 on the given Audio166134 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

//Display error message
final class TrackInfoErrorNotifier implements Runnable {

	private final Audio166134 audio;

	TrackInfoErrorNotifier(Audio166134 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(TrackInfoErrorNotifier.this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
