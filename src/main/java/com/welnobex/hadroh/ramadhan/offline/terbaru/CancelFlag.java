package com.welnobex.hadroh.ramadhan.offline.terbaru;

class CancelFlag implements CancelSignal {
    // cancelled on the main thread, read by the worker
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
