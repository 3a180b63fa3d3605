/*
 * Interceptor that clears every application-type attribute held by the binder's experiment manager
 * on each intercepted call, without looking at the method, the receiver or the arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ClearStateHandler extends Interceptor {
    final AttributeBinder binder;

    ClearStateHandler(AttributeBinder binder) {
        this.binder = binder;
    }

    @Override
    public void invoke(Method m, Object proxied, Object[] args) {
        this.binder.experimentManager.clearAttributes(AttributeType.APPLICATION);
    }
}
