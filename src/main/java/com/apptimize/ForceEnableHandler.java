/*
 * Interceptor whose only effect, on any intercepted call, is to set MethodHooks.calendarHookRan to
 * true.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ForceEnableHandler extends Interceptor {
    @Override
    public void invoke(Method method, Object proxied, Object[] args) {
        MethodHooks.calendarHookRan = true;
    }
}
