/*
 * Builds a CountReporter that reflectively calls methods of one target object, each looked up by a
 * registered name.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class CountTask {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    CountTask(Object target) {
        this.target = target;
    }

    CountTask withMethod(String name, Method method) {
        // Lets methods that are private or otherwise inaccessible be invoked reflectively later.
        method.setAccessible(true);
        // Registering the same name again replaces the earlier method.
        methods.put(name, method);
        return this;
    }

    CountReporter build(TaskLogger logger) {
        // The reporter reads the live map, so methods added after build are still found.
        return (name, args) -> {
            try {
                methods.get(name).invoke(target, args);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Logger.error(CountReporter.TAG, name, e);
            }
        };
    }
}
