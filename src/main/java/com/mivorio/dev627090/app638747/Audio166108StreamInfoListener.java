/*
 * StreamInfoTask listener for one item on Audio166108. A StreamInfo result is handed with the item
 * to showStreamInfo, and an error may store the returned HTML as lastBadHtml.
 */
package com.mivorio.dev627090.app638747;

final class Audio166108StreamInfoListener implements StreamInfoTask.Listener {

	
	Audio166108StreamInfoListener(Audio166108 activity, AudioItem audioItem)
	{
		audio = activity;item = audioItem;
	}
	
    /**
     * @see StreamInfoTask.Listener#onStreamInfo(StreamInfo)
     */
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
		// The item fixed at construction travels with the result, so each listener instance serves
		// exactly one item.
		audio.showStreamInfo(item, streamInfo);
    }

    /**
     * @see StreamInfoTask.Listener#onError(String, int)
     */
    @Override
    public final void onError(String html, int responseCode)
    {
		// Only the response codes -3 and -1 store the HTML in lastBadHtml. Any other code is
		// ignored, and no dialog is changed.
		switch (responseCode)
		{
		case -3: 
		case -1:
			audio.lastBadHtml = html;
			break;
		}
    }
 	final Audio166108 audio;
 	final AudioItem item;
}
