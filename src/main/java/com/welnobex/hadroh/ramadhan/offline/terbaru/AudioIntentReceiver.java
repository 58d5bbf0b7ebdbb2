/*
 * Receives broadcasts and ignores each one, since onReceive has an empty body.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
