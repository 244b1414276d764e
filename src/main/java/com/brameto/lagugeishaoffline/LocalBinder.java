package com.brameto.lagugeishaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that outlives the
 * service does not keep it alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
