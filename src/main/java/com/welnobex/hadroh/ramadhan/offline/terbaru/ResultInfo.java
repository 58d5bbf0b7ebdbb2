package com.welnobex.hadroh.ramadhan.offline.terbaru;

// The tags of an audio file.
class ResultInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;
}
