/*
 * Wraps an object in a Binder so that a bound client can read it back through reference.get(),
 * which returns null once the object has been collected.
 */
package com.mivorio.dev137436.app312524;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind: it hands the bound client the service itself,
 * held weakly so a client that keeps the binder does not keep a destroyed service alive.
 */
public class BinderHolder<T> extends Binder {
    public final WeakReference<T> reference;

    public BinderHolder(T object) {
        this.reference = new WeakReference<>(object);
    }
}
