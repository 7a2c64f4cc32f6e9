package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166129TrackInfoErrorRunnable implements Runnable {
	final Audio166129 audio;

	Audio166129TrackInfoErrorRunnable(Audio166129 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
