package com.welnobex.hadroh.ramadhan.offline.terbaru;

final class AudioService$3 implements Runnable {
    final String argument;

    final AudioService service;

    AudioService$3(final AudioService service, final String argument) {
        this.service = service;
        this.argument = argument;
    }

    @Override
    public final void run() {
        service.handleRequest(argument);
    }
}
