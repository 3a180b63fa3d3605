/*
 * An interceptor that passes an intercepted call's target object to the owner's dispatchPause and
 * ignores the method and arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class PauseHook extends Interceptor {
    final LifecycleHooks owner;

    PauseHook(LifecycleHooks owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        owner.dispatchPause(target);
    }
}
