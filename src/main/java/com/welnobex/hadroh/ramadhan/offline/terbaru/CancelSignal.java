/*
 * Contract for a cancel request that one side sets and another polls.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
