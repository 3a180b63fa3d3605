/*
 * Reports the fragment together with its container to the owner's view-created dispatch.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * The hook on a fragment's onCreateView: the fragment's views go into the container it is handed.
 */
final class LayoutInflaterHook extends Interceptor {
    final LifecycleHooks owner;

    LayoutInflaterHook(LifecycleHooks owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // args must hold at least two entries; a null or non-View second argument reports nothing.
        if (args[1] instanceof View) {
            owner.dispatchViewCreated(target, (View) args[1]);
        }
    }
}
