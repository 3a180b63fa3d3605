/*
 * Reaches a view property by reflection. getMethod finds the setter in one of two ways: by its
 * given name, with the value class as the sole parameter, or, for an empty name, as the only
 * public set method the class declares with that parameter. applyTo calls that setter, and
 * readValue derives the getter from it, so both depend on getMethod succeeding. Any reflective
 * failure becomes an IllegalStateException.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

// a view property reached through its setter and the matching get/is getter
public class MethodSpec<T, V extends View> implements ViewProperty<T, V> {
    private final Class<V> viewClass;
    private final Class<T> valueClass;
    private final String name;

    public MethodSpec(Class<V> viewClass, Class<T> valueClass, String name) {
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.name = name;
    }

    public static <T, V extends View> MethodSpec<T, V> of(Class<V> viewClass, Class<T> valueClass, String name) {
        return new MethodSpec<>(viewClass, valueClass, name);
    }

    @Override
    public Class<V> getViewClass() {
        return viewClass;
    }

    // a hidden setter name may come out empty: the setter is then the one public setter the view class declares
    // for the value class
    @Override
    public Method getMethod() throws NoSuchMethodException {
        if (!name.isEmpty()) {
            return viewClass.getMethod(name, valueClass);
        }
        Method setter = null;
        // getDeclaredMethods sees only methods the view class itself declares, so a setter
        // inherited from a superclass is never picked on this path.
        for (Method method : viewClass.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && method.getName().startsWith("set")
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[]{valueClass})) {
                // A second candidate makes the choice ambiguous, so the search fails rather than
                // pick either one.
                if (setter != null) {
                    throw new NoSuchMethodException(viewClass.getName());
                }
                setter = method;
            }
        }
        if (setter == null) {
            throw new NoSuchMethodException(viewClass.getName());
        }
        return setter;
    }

    @Override
    public void applyTo(V view, T value) {
        try {
            getMethod().invoke(view, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T readValue(V view) {
        try {
            String setter = getMethod().getName();
            // Example: setter setText gives property Text, which is tried as getText and then as
            // isText, so boolean getters are found too.
            String property = setter.startsWith("set") ? setter.substring(3) : setter;
            Method getter;
            try {
                getter = viewClass.getMethod("get" + property);
            } catch (NoSuchMethodException e) {
                getter = viewClass.getMethod("is" + property);
            }
            return (T) getter.invoke(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
