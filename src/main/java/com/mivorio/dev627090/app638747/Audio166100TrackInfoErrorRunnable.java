/*
 * Runnable that reports a failed track info lookup on Audio166100. The owner's track info fields
 * and its showingTrackInfo flag are not touched.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

 final class Audio166100TrackInfoErrorRunnable implements Runnable {
	
	Audio166100TrackInfoErrorRunnable(Audio166100 audio) { owner = audio; }
	
	final Audio166100 owner;
	
	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
