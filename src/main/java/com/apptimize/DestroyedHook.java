/*
 * Interceptor that passes the intercepted call's target, cast to Activity, to its tracker's
 * notifyDestroyed; method and arguments are ignored.
 */
package com.apptimize;

import android.app.Activity;
import java.lang.reflect.Method;

final class DestroyedHook extends Interceptor {
    final ActivityLifecycleTracker owner;

    DestroyedHook(ActivityLifecycleTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // A target that is not an Activity fails here with ClassCastException.
        owner.notifyDestroyed((Activity) target);
    }
}
