package com.SoldeDex.andapps14;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds only a weak reference to the
 * service, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // The binder never keeps the service alive; get() returns null once the service is
        // collected.
        serviceReference = new WeakReference<>(service);
    }
}
