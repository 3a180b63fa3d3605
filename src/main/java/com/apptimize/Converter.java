/*
 * Two-way conversion between a source type and a target type, with each side's class; only
 * toTarget may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;

interface Converter<S, T> {
    S toSource(T value);

    T toTarget(S value) throws JSONException;

    Class<S> getSourceClass();

    Class<T> getTargetClass();
}
