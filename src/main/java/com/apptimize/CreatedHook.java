/*
 * Interceptor that tells the ActivityLifecycleTracker the hooked call's target was created,
 * ignoring the method and its arguments.
 */
package com.apptimize;

import android.app.Activity;
import java.lang.reflect.Method;

final class CreatedHook extends Interceptor {
    final ActivityLifecycleTracker owner;

    CreatedHook(ActivityLifecycleTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // The target must be an Activity, or this cast throws ClassCastException.
        owner.notifyCreated((Activity) target);
    }
}
