/*
 * Removes dialog 3 of Audio513567 and shows a long toast saying the track info could not be
 * obtained; no field changes.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.widget.Toast;

final class Audio513567_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio513567 activity;

  Audio513567_TrackInfoErrorRunnable(Audio513567 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
