/*
 * MetadataTask listener bound to one item. A loaded StreamInfo is handed, together with that item,
 * to Audio166122.showTrackInfo. Errors go to onError.
 */
package com.mivorio.dev627090.app638747;

final class Audio166122StreamInfoListener implements MetadataTask.LoadListener
{
	final Audio166122 audio;
	final AudioItem item;

	Audio166122StreamInfoListener(Audio166122 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int type)
	{
		// Only types -3 and -1 record the URL in lastBadHtml; other types are ignored.
		switch(type){
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
		}
	}
}
