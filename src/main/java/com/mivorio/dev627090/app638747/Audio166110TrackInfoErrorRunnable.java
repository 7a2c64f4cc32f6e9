package com.mivorio.dev627090.app638747;

import android.widget.Toast;

final class Audio166110TrackInfoErrorRunnable
  implements Runnable
{
  final Audio166110 this$0;

  Audio166110TrackInfoErrorRunnable(Audio166110 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
