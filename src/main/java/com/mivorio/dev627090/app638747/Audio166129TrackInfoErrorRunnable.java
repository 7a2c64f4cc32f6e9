/*
 * Failure path of an Audio166129 track-info lookup: it drops dialog 3 and shows a long toast,
 * leaving the track-info fields as they were.
 */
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
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
