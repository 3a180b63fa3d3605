/*
 * Looks up methods and fields by walking from a class up its superclass chain, so private and
 * inherited members are found alike, and makes each match accessible before returning it.
 * readIntField builds on findField, while isInstanceOf, describeClass and locateClass work only
 * from class names and class loaders.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Reflection helpers that also reach private members of superclasses.
 */
final class Reflect {
    static Method findMethod(Class<?> type, String name, Class<?>... params) throws NoSuchMethodException {
        // getDeclaredMethod sees only the class's own members, so each superclass is tried in
        // turn; the most derived match wins and interfaces are never searched.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
            }
        }
        // The message names the starting type, not the class where the search ended.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // A field redeclared in a subclass hides the superclass one, because the search stops at
        // the first match.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    static int readIntField(Object target, String name) throws NoSuchFieldException, IllegalAccessException {
        // Uses the runtime class of the target; getInt also accepts narrower integer fields and
        // throws IllegalArgumentException for non-integer ones.
        return findField(target.getClass(), name).getInt(target);
    }

    /** True if the object's class or a superclass has the given name, without loading that class. */
    static boolean isInstanceOf(Object value, String className) {
        // Only the superclass chain is compared, never interfaces; a null value gives false.
        for (Class<?> c = value == null ? null : value.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** The type descriptor of the class, such as Lcom/example/Foo; */
    static String describeClass(Class<?> type) {
        // Dots become slashes; a nested class keeps the $ separator that getName() returns.
        return "L" + type.getName().replace('.', '/') + ";";
    }

    /** Where the class file was loaded from, or null if that is unknown. */
    static String locateClass(Class<?> type) {
        // Bootstrap classes have a null loader, which yields null here.
        ClassLoader loader = type.getClassLoader();
        URL url = loader == null ? null : loader.getResource(type.getName().replace('.', '/') + ".class");
        return url == null ? null : url.toString();
    }
}
