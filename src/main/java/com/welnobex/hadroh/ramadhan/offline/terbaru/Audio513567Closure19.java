package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.widget.Toast;

final class Audio513567Closure19
  implements Runnable
{
  final Audio513567 activity;

  Audio513567Closure19(Audio513567 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
