/*
 * Parses a string into a value of type T and may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;

interface ValueParser<T> {
    T parse(String value) throws JSONException;
}
