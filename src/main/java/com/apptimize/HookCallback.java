/*
 * Forwards each call to the factory with the target plus the property and method stored at hook
 * time; the invoked method and its arguments are ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;

// passes an app call of a hooked view setter to the binder of that view
class HookCallback extends Interceptor {
    private final BindingFactory factory;
    private final PropertyFactory<?, ?, ?> property;
    private final Method method;

    HookCallback(BindingFactory factory, PropertyFactory<?, ?, ?> property, Method method) {
        this.factory = factory;
        this.property = property;
        this.method = method;
    }

    @Override
    public void invoke(Method m, Object target, Object[] args) {
        factory.trackMethod(target, property, method);
    }
}
