package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class ProxyFactory {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    ProxyFactory(Object target) {
        this.target = target;
    }

    ProxyFactory register(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    SessionProxy create(TaskLogger logger) {
        return new SessionProxy(target, methods, logger);
    }
}
