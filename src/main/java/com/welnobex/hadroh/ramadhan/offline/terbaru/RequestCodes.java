package com.welnobex.hadroh.ramadhan.offline.terbaru;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents, so that two of them never replace each other.
final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger(1);

    private RequestCodes() {
    }

    static int next() {
        return counter.getAndIncrement();
    }
}
