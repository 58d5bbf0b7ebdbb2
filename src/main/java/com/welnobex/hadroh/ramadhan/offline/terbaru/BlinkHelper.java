/*
 * Posts a repeater to the main looper that runs the tick and, while the running flag stays set,
 * posts itself again. The first tick comes one period after start(), a second start() is ignored,
 * and stop() clears the flag and drops the queued post.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.os.Handler;
import android.os.Looper;

// Runs a tick on the main thread about every half second between start() and stop().
class BlinkHelper {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running)
                handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(repeater, PERIOD_MILLIS);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
