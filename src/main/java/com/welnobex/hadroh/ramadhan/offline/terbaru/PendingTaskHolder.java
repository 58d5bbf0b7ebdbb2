package com.welnobex.hadroh.ramadhan.offline.terbaru;

// Marks a service that runs queued background work (AudioCacheService).
interface PendingTaskHolder {
}
