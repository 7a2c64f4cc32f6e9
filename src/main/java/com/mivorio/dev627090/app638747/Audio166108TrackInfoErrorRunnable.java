/*
 * Runnable that ends a failed track info lookup on Audio166108 by closing dialog 3 and showing a
 * long toast.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166108TrackInfoErrorRunnable implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The track info fields are left unchanged, and dialog 2 is not shown.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	
	Audio166108TrackInfoErrorRunnable(Audio166108 activity)
	{
		audio = activity;
	}
	
 	final Audio166108 audio;
}
