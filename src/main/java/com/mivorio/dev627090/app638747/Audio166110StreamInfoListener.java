/*
 * Takes the result of a MetadataTask for one audio item. A successful load passes the stream info
 * to the activity's showTrackInfo with that item, and some failures keep the returned HTML in the
 * activity.
 */
package com.mivorio.dev627090.app638747;

final class Audio166110StreamInfoListener
  implements MetadataTask.LoadListener
{
  final Audio166110 activity;
  final AudioItem item;

  Audio166110StreamInfoListener(Audio166110 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamInfo trackResult)
  {
    this.activity.showTrackInfo(this.item, trackResult);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -1 and -3 fall through to store the HTML. Every other code returns without
    // changing lastBadHtml.
    switch (errorCode)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = html;
  }
}
