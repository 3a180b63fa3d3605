package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook on a fragment's onCreateView.
 */
final class LayoutInflaterHook extends Interceptor {
    LayoutInflaterHook(LifecycleHooks owner) {
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
    }
}
