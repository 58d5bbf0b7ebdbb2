package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

// The binder a local service returns from onBind; the client takes the service itself from it.
class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
