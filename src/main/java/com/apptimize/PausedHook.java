/*
 * On an intercepted call, casts the target to an Activity and reports it to the tracker's
 * notifyPaused, and a target that is not an Activity throws ClassCastException.
 */
package com.apptimize;

import android.app.Activity;
import java.lang.reflect.Method;

final class PausedHook extends Interceptor {
    final ActivityLifecycleTracker owner;

    PausedHook(ActivityLifecycleTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        owner.notifyPaused((Activity) target);
    }
}
