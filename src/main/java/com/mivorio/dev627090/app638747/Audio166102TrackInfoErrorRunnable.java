/*
 * Runnable that ends a failed track info lookup on Audio166102 by showing a long toast instead of
 * the info dialog.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. The track info fields are left unchanged.
 */
final class Audio166102TrackInfoErrorRunnable implements 
	Runnable {
    final Audio166102 audio;
    
    Audio166102TrackInfoErrorRunnable(Audio166102 parent) {
        audio = parent;
    } 
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
