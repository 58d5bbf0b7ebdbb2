package com.welnobex.hadroh.ramadhan.offline.terbaru;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    // Milliseconds as "m:ss"; an unknown (negative) time is "0:00".
    static String format(int millis) {
        if (millis < 0)
            return "0:00";
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
