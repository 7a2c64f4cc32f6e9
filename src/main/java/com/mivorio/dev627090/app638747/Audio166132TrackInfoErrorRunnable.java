package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166132TrackInfoErrorRunnable implements Runnable {

	final Audio166132 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio166132TrackInfoErrorRunnable(Audio166132 activity) {
		this$0 = activity;
	}
}
