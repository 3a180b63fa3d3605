/*
 * Each subclass handles one intercepted call; limit and depth are static, so every interceptor
 * shares them.
 */
package com.apptimize;

import java.lang.reflect.Method;

abstract class Interceptor {
    static int limit;
    static int depth;

    public abstract void invoke(Method method, Object target, Object[] args);
}
