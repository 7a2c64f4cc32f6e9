/*
 * Handles a failed track info lookup for the Audio166111 activity. It is a Runnable so it can be
 * posted and run after the caller returns.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166111TrackInfoErrorRunnable
   implements Runnable
{
   final Audio166111 activity;
   
   Audio166111TrackInfoErrorRunnable(Audio166111 activity)
   {
      this.activity = activity;
   }
  
   @Override
   public final void run()
   {
      // Dialog 3 is removed first, then the failure is reported with a toast.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
