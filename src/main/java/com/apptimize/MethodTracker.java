/*
 * Logs, at verbose level, a property factory's id together with a reflected method.
 */
package com.apptimize;

import java.lang.reflect.Method;

class MethodTracker {
    static void track(PropertyFactory<?, ?, ?> factory, Method method) {
        Logger.verbose(MethodTracker.class.getSimpleName(), factory.getId() + " " + method);
    }
}
