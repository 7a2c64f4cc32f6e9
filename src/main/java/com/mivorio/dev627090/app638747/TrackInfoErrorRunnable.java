/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio166097 owner;
	
	TrackInfoErrorRunnable (Audio166097 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
