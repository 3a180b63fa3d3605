/*
 * Intercepts a hooked call whose target is itself the activity, casts it and passes it to
 * owner.notifyResumed, ignoring the arguments.
 */
package com.apptimize;

import android.app.Activity;
import java.lang.reflect.Method;

final class ResumedHook extends Interceptor {
    final ActivityLifecycleTracker owner;

    ResumedHook(ActivityLifecycleTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        owner.notifyResumed((Activity) target);
    }
}
