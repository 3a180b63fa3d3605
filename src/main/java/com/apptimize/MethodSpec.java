package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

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

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return viewClass.getMethod(name, valueClass);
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
        String property = name.startsWith("set") ? name.substring(3) : name;
        try {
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
