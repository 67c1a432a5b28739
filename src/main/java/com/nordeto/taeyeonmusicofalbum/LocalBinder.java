/*
 * Generic Binder that only stores a service reference; getService returns it to a client bound in
 * the same process.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for calls within this process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
