/*
 * Wraps a bound service in a binder that clients can unwrap without keeping the service alive.
 */
package com.mivorio.dev794332.app950522;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: a weak reference to the service itself. */
class ServiceBinder<T> extends Binder {
    /**
     * The reference is weak, so get() returns null once the service has been collected, and
     * callers must check for that.
     */
    final WeakReference<T> service;

    ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
