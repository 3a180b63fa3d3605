package com.apptimize;

import java.lang.reflect.Method;

class MethodTracker {
    static void track(PropertyFactory<?, ?, ?> handler, Method method) {
        Logger.verbose(MethodTracker.class.getSimpleName(), handler.getId() + " " + method);
    }
}
