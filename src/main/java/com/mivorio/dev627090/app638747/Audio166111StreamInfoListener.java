/*
 * Forwards a MetadataTask result for one track to the Audio166111 activity. A loaded StreamInfo
 * goes to showTrackInfo, and failures are filtered by their code.
 */
package com.mivorio.dev627090.app638747;

final class Audio166111StreamInfoListener
   implements MetadataTask.LoadListener
{
   final Audio166111 activity;
   final AudioItem track;
   
   Audio166111StreamInfoListener(Audio166111 activity, AudioItem track)
   {
      this.activity = activity;
      this.track = track;
   }   
   
   @Override
   public final void onLoaded(StreamInfo info)
   {
      // The track captured at construction is passed along, so the result stays tied to the item
      // that started this lookup.
      activity.showTrackInfo(track, info);
   }

   @Override
   public final void onError(String status, int statusCode)
   {
      // Only codes -1 and -3 keep the status text, in lastBadHtml. Any other code is ignored.
      switch (statusCode)
      {
         case 0:
         default:
            break;

         case -1:
         case -3:
            activity.lastBadHtml = status;
            break;
      }
   }
}
