/*
 * Reports a failed track info lookup. As a postable Runnable it removes dialog 3 and shows a long
 * toast saying the info could not be got.
 */
package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166110TrackInfoErrorRunnable
  implements Runnable
{
  final Audio166110 activity;

  Audio166110TrackInfoErrorRunnable(Audio166110 audio)
  {
    activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
