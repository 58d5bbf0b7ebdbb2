package com.welnobex.hadroh.ramadhan.offline.terbaru;

// Receives the tags a track-info task read, on the main thread; null when they could not be read.
interface ResultCallback {
    void onResult(ResultInfo result);
}
