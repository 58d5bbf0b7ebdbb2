/*
 * Wraps an action string in a Runnable so that running it later passes that action to the given
 * service's handleRequest.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class AudioService_RequestRunnable implements Runnable {
    final String action;

    final AudioService service;

    AudioService_RequestRunnable(final AudioService service, final String action) {
        this.service = service;
        this.action = action;
    }

    @Override
    public final void run() {
        service.handleRequest(action);
    }
}
