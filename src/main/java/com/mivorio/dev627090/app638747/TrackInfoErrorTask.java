/*
 * Runnable that removes the owner's loading track-info dialog (id 3) and shows a long toast saying
 * track info could not be got.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final /* package */ class TrackInfoErrorTask implements Runnable {

	final Audio166107 owner;
	
	/* package */ TrackInfoErrorTask(Audio166107 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// 3: loading track info dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} 
}
