/*
 * An interceptor that passes the hooked call's target to the owner's dispatchResume, ignoring the
 * method and arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ViewCreateHook extends Interceptor {
    final LifecycleHooks owner;

    ViewCreateHook(LifecycleHooks owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        owner.dispatchResume(target);
    }
}
