package com.welnobex.hadroh.ramadhan.offline.terbaru;

// The statistics a live stream's server reports on its 7.html page.
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    // The shared "no statistics" value; the screens compare against it by reference.
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
