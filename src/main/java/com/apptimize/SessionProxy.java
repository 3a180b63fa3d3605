package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

final class SessionProxy {
    private final Object target;
    private final Map<String, Method> methods;
    private final TaskLogger logger;

    SessionProxy(Object target, Map<String, Method> methods, TaskLogger logger) {
        this.target = target;
        this.methods = methods;
        this.logger = logger;
    }

    void dispatch(String name, long stamp, Object[] args) {
        if (methods.containsKey(name)) {
            broadcast(name, stamp);
        }
    }

    void checkpoint(long stamp) {
        broadcast(target.getClass().getName(), stamp);
    }

    private void broadcast(String key, long stamp) {
        SyncCoordinator client = Apptimize.getClient();
        if (client != null && logger.isEnabled()) {
            client.broadcastUpdate(key, stamp);
        }
    }
}
