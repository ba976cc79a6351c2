/*
 * Clients reach the service through serviceReference.get(), which returns null once the service
 * has been garbage collected.
 */
package com.valtavel.ssalmy;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service: it holds a weak reference to the service, so a
 * client keeping the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
