package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable
{
	final Audio166116 audio;

	AudioTrackInfoErrorRunnable(Audio166116 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// This only removes dialog 3 and shows a toast. It does not call hideProgressIndicator.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
