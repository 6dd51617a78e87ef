/*
 * Binder that hands an in-process caller the service instance it was created with.
 */
package com.pribevia;

import android.os.Binder;

public class LocalBinder<T> extends Binder {

    private final T service;

    LocalBinder(final T service) {
        this.service = service;
    }

    T getService() {
        return this.service;
    }
}
