/*
 * Interceptor that passes the call's target, uncast, to each listener's onEvent in a new
 * ValueHolder per listener; method and arguments are ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Tells the listeners of DialogWindowHooks that a dialog went away.
 */
final class DialogStateHook extends Interceptor {
    final DialogWindowHooks owner;

    DialogStateHook(DialogWindowHooks owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        for (ViewListener listener : owner.listeners) {
            listener.onEvent(new ValueHolder(target));
        }
    }
}
