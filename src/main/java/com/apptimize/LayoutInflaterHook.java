package com.apptimize;

import android.view.View;
import java.lang.reflect.Method;

/**
 * On a fragment's onCreateView, reports the view it returned.
 */
final class LayoutInflaterHook extends Interceptor {
    final LifecycleHooks owner;

    LayoutInflaterHook(LifecycleHooks owner) {
        this.owner = owner;
    }

    @Override
    void intercept(Method method, Object target, Object[] args, Object result) {
        owner.dispatchViewCreated(target, (View) result);
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
    }
}
