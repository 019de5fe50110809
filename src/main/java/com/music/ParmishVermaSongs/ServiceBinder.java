package com.music.ParmishVermaSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a local client; it holds its service weakly, so a client cannot keep a
 * destroyed service alive
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
