/*
 * An interceptor whose only effect is to set the shared MethodHooks.shimHookRan flag when its
 * hooked method runs.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class StringArgHook extends Interceptor {
    @Override
    public void invoke(Method method, Object target, Object[] args) {
        MethodHooks.shimHookRan = true;
    }
}
