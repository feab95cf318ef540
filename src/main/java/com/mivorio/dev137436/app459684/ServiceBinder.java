package com.mivorio.dev137436.app459684;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it holds the service weakly so that a client
 * keeping the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
