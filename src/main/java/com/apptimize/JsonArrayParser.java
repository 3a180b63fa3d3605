/*
 * Parses a whole string as a JSON array; malformed text throws JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements ValueParser<JSONArray> {
    @Override
    public JSONArray parse(String value) throws JSONException {
        return new JSONArray(value);
    }
}
