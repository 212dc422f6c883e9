package com.mivorio.dev614087.app999747;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a bound service of this app hands out: it holds the service itself. */
public class ServiceBinder<T> extends Binder {
    /**
     * The reference is weak, so a held binder does not keep the service alive. get() returns null
     * once the service is collected.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
