package com.welnobex.hadroh.ramadhan.offline.terbaru;

// How AudioService plays a track; it streams every track through MediaPlayer.
enum PlayerType {
    STREAM
}
