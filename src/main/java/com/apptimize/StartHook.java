/*
 * An interceptor that passes the hooked call's target object to the owner's dispatchStart whenever
 * that call runs, ignoring the method and its arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class StartHook extends Interceptor {
    final LifecycleHooks owner;

    StartHook(LifecycleHooks owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        owner.dispatchStart(target);
    }
}
