/*
 * Receives the method, its target and the original result, and returns the result to use.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Replaces the result of a hooked method.
 */
interface HookHandler {
    Object handle(Method method, Object target, Object result);
}
