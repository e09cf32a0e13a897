/*
 * Wraps the service object so that a client bound in the same process can call it directly through
 * getService, typed by T.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.os.Binder;

/**
 * Binder of a service that runs in the client's own process: it hands the service itself back.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
