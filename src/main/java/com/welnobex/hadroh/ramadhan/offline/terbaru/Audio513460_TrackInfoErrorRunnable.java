/*
 * Removes dialog 3 of Audio513460 and shows a long toast saying the track info could not be
 * obtained; no track-info field changes.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.widget.Toast;

final class Audio513460_TrackInfoErrorRunnable
implements Runnable {
    final Audio513460 activity;

    Audio513460_TrackInfoErrorRunnable(Audio513460 audio513460) {
        this.activity = audio513460;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
