package com.mivorio.dev455392.app612198;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The local binder AudioService and AudioCacheService return: a weak reference to the service. */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
