/*
 * Binds one settings key to setting, reading and clearing its value; reading may fail with
 * JSONException.
 */
package com.apptimize;

import org.json.JSONException;

interface Setter<T> {
    String getKey();

    void set(T value);

    Object getValue() throws JSONException;

    boolean shouldClear();
}
