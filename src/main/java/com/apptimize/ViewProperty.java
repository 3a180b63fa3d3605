/*
 * A view property: its view class, its setter method, and how to write and read its value.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

public interface ViewProperty<T, V extends View> {
    Class<V> getViewClass();

    Method getMethod() throws NoSuchMethodException;

    void applyTo(V view, T value);

    T readValue(V view);
}
