/*
 * Runnable holding one Audio166122 screen, for posting when a track info lookup ends without a
 * result. Its toast uses the long duration.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166122TrackInfoErrorRunnable implements Runnable
{
	final Audio166122 audio;

	Audio166122TrackInfoErrorRunnable(Audio166122 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and tells the user the track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
