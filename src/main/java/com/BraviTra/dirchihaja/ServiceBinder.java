package com.BraviTra.dirchihaja;

import android.os.Binder;

/**
 * Binder returned from a local service's onBind; a client in the same process gets the service
 * itself from getService().
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
