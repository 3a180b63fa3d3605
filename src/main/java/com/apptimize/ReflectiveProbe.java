/*
 * Keeps a shared, thread-safe map from hook ids to methods; register replaces any earlier method
 * for the same id, and forId returns null for an id never registered.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The hooked methods by the id that the hooking module hands back. */
class ReflectiveProbe {
    private static final Map<Long, Method> methods = new ConcurrentHashMap<Long, Method>();

    static void register(long id, Method method) {
        methods.put(id, method);
    }

    static Method forId(long id) {
        return methods.get(id);
    }
}
