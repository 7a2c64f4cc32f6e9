/*
 * Failure path of an Audio166132 track-info lookup: a Runnable holding only the activity, which
 * reports the failure with a long unable_to_get_track_info toast.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166132TrackInfoErrorRunnable implements Runnable {

	final Audio166132 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio166132TrackInfoErrorRunnable(Audio166132 activity) {
		this$0 = activity;
	}
}
