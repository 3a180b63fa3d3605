/*
 * An interceptor that reports the hooked call's target to the tracker as a stopped Activity,
 * ignoring the method and arguments; a non-Activity target makes the cast throw.
 */
package com.apptimize;

import android.app.Activity;
import java.lang.reflect.Method;

final class StoppedHook extends Interceptor {
    final ActivityLifecycleTracker owner;

    StoppedHook(ActivityLifecycleTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        owner.notifyStopped((Activity) target);
    }
}
