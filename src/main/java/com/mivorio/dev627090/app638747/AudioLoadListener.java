package com.mivorio.dev627090.app638747;

final class AudioLoadListener implements MetadataTask.LoadListener
{
	final Audio166116 audio;
	final AudioItem item;

	AudioLoadListener(Audio166116 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo)
	{
		audio.onStreamInfoLoaded(item, streamInfo);
	}

	@Override
	public final void onError(String url, int status)
	{
		// Only statuses -3 and -1 record the failing url on audio. All other statuses are ignored.
		switch (status)
		{
		case -3:
		case -1:
			audio.errorUrl = url;
			break;
		default:
			break;
		}
	}
}
