package com.mivorio.dev627090.app638747;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service hands to its clients. The service is held weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
