/*
 * Converts between org.json trees and plain Java collections in both directions. unwrap, toList
 * and toMap recurse into nested values: JSONArray becomes List, JSONObject becomes Map, Integer
 * becomes Long and JSONObject.NULL becomes null. toJsonObject, toJsonArray and wrap recurse the
 * other way for Collection and Map values. The typed-map helpers work one level deep and drop
 * values of other classes. areEqual compares two values after unwrapping both.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter
{
    private static final String nullKeyMessage = decode("");

    public static Object unwrap(Object obj) {
        if (obj instanceof JSONArray) {
            return toList((JSONArray) obj);
        } else if (obj instanceof JSONObject) {
            return toMap((JSONObject) obj);
        } else if (obj instanceof Integer) {
            // Widening gives whole numbers one type, so Integer 5 becomes 5L; other types such as
            // Double or String pass through unchanged.
            return ((Integer) obj).longValue();
        } else if (JSONObject.NULL.equals(obj)) {
            return null;
        }
        return obj;
    }

    public static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // opt returns the element without throwing, and each element is unwrapped, so nested
            // arrays become nested lists.
            list.add(unwrap(array.opt(i)));
        }
        return list;
    }

    public static Map<Object, Object> toMap(JSONObject jsonObject) {
        Map<Object, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Skips only values that opt returns as null. A JSONObject.NULL value is not null, so
            // it is kept and stored by unwrap as a null map value.
            if (key != null && jsonObject.opt(key) != null) {
                map.put(key, unwrap(jsonObject.opt(key)));
            }
        }
        return map;
    }

    public static Map<String, Object> toStringMap(JSONObject object) {
        return toTypedMap(object, Object.class);
    }

    /**
     * Shallow and strict: a value is kept only if valueClass.isInstance accepts it. With
     * Long.class, an Integer 3 is dropped, and nested JSONObject values stay JSONObject rather
     * than becoming Map.
     */
    public static <T> Map<String, T> toTypedMap(JSONObject object, Class<T> valueClass) {
        Map<String, T> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (valueClass.isInstance(value)) {
                map.put(key, valueClass.cast(value));
            }
        }
        return map;
    }

    /**
     * A missing key gives an empty map. A present key whose value is not a JSONObject makes
     * getJSONObject throw JSONException.
     */
    public static <T> Map<String, T> getTypedMap(String key, JSONObject object, Class<T> valueClass) throws JSONException {
        if (!object.has(key)) {
            return new HashMap<>();
        } else {
            return toTypedMap(object.getJSONObject(key), valueClass);
        }
    }

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys must be strings: a non-String key throws ClassCastException here, and a null
            // key throws NullPointerException below.
            String key = (String)entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            object.put(key, wrap(entry.getValue()));
        }
        return object;
    }

    public static JSONArray toJsonArray(Collection<Object> collection) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object obj : collection) {
            array.put(wrap(obj));
        }
        return array;
    }

    private static Object wrap(Object obj) throws JSONException {
        // Only Collection and Map values are converted, recursively; every other value, including
        // a JSONArray or JSONObject, is returned unchanged.
        if (obj instanceof Collection) {
            return toJsonArray((Collection<Object>)obj);
        } else if (obj instanceof Map) {
            return toJsonObject((Map<?, ?>)obj);
        }
        return obj;
    }

    public static boolean areEqual(Object first, Object second) {
        // Unwrapping both sides first lets a JSONArray and a List with the same elements be
        // compared as lists. It also lets Integer 1 and Long 1 both reach deepEquals as Long 1.
        return ValueComparator.deepEquals(unwrap(first), unwrap(second));
    }

    // Reverses the XOR obfuscation of this class's string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters; for example, index 5 gives 5 % 5 = 0 and so
            // mask 27.
            switch (i % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 95;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
