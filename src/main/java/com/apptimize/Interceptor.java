package com.apptimize;

import java.lang.reflect.Method;

abstract class Interceptor {
    static int limit;
    static int depth;

    public abstract void invoke(Method method, Object target, Object[] args);

    /** Called by MethodHooks.dispatch; result is what the hooked method returned. */
    void intercept(Method method, Object target, Object[] args, Object result) {
        invoke(method, target, args);
    }
}
