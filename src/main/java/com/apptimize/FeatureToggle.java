/*
 * Gates a hook by test mode and is told of each invocation together with its argument count.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Installs method hooks through a hooking module. */
interface FeatureToggle {
    boolean isAllowed(boolean testMode);

    void onInvoke(Method method, int argc, boolean testMode);

    boolean isActive();
}
