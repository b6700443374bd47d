/*
 * Passes a service to a locally bound client without holding it strongly; clients must handle
 * serviceReference.get() returning null once the service has been collected.
 */
package com.valnetia.suaraheroml;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its local service. The reference is weak so that the binder,
 * which the system may keep after the service ends, does not hold the service; get() can be null.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
