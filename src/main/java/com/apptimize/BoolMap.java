/*
 * Holds a fixed map of string keys to Boolean values that can round-trip through JSON: fromJson
 * turns a JSONObject into a typed map and wraps it, and toJson builds a new JSONObject from the
 * held map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An unmodifiable map of string keys to booleans, convertible to and from JSON.
 */
public class BoolMap {

    public static BoolMap fromJson(JSONObject json) {
        return new BoolMap(JsonConverter.toTypedMap(json, Boolean.class));
    }

    private Map<String, Boolean> values;

    public BoolMap() {
        values = Collections.emptyMap();
    }

    /**
     * The map is copied before it is wrapped, so later changes to the caller's map don't show here
     * and callers of getValues can't modify it.
     */
    public BoolMap(Map<String, Boolean> typedMap) {
        values = Collections.unmodifiableMap(new HashMap<String, Boolean>(typedMap));
    }

    public JSONObject toJson() {
        return new JSONObject(values);
    }

    public Map<String, Boolean> getValues() {
        return values;
    }
}
