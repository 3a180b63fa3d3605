/*
 * Resolves a numeric method id to a Method through ReflectiveProbe, then passes it, the receiver,
 * the prior result and five arguments to MethodHooks.callHooked.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Forwards calls to MethodHooks.
 */
public class ReflectiveInvokeForwarder {

    public static Object forward(
        Object thisObj,
        long methodId,
        Object result,
        Object arg1,
        Object arg2,
        Object arg3,
        Object arg4,
        Object arg5
    ) {

        // Whatever forId returns is passed along unchecked.
        Method probe = ReflectiveProbe.forId(methodId);

        return MethodHooks.callHooked(thisObj, probe, result, arg1, arg2, arg3, arg4, arg5);
    }

}
