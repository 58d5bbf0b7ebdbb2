/*
 * Holds a fixed snapshot of a track's cache state: its status, whether it is cached and its file
 * name; empty() gives NONE, not cached and an empty name.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

class CacheItem {
    enum CacheStatus {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    final CacheStatus status;
    final boolean cached;
    final String fileName;

    CacheItem(CacheStatus status, boolean cached, String fileName) {
        this.status = status;
        this.cached = cached;
        this.fileName = fileName;
    }

    static CacheItem empty() {
        return new CacheItem(CacheStatus.NONE, false, "");
    }
}
