/*
 * Runnable that reports a failed track info lookup. It holds only the owner activity, which also
 * serves as the toast's context.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

 final class Audio166099TrackInfoErrorRunnable implements Runnable {
	
	Audio166099TrackInfoErrorRunnable(Audio166099 audio) { owner = audio; }
	
	final Audio166099 owner;
	
	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
