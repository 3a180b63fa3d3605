/*
 * An interceptor that reports the hooked call's target to the tracker as a started Activity; a
 * target that is not an Activity makes the cast throw ClassCastException.
 */
package com.apptimize;

import android.app.Activity;
import java.lang.reflect.Method;

final class StartedHook extends Interceptor {
    final ActivityLifecycleTracker owner;

    StartedHook(ActivityLifecycleTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        owner.notifyStarted((Activity) target);
    }
}
