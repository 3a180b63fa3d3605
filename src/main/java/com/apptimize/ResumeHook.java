/*
 * Intercepts a hooked call and passes its target and first argument, cast to Activity, to
 * owner.dispatchActivityCreated; a first argument that is not an Activity throws
 * ClassCastException.
 */
package com.apptimize;

import android.app.Activity;
import java.lang.reflect.Method;

final class ResumeHook extends Interceptor {
    final LifecycleHooks owner;

    ResumeHook(LifecycleHooks owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        owner.dispatchActivityCreated(target, (Activity) args[0]);
    }
}
