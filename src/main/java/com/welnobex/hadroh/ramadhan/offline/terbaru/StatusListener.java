package com.welnobex.hadroh.ramadhan.offline.terbaru;

interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
