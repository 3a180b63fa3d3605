/*
 * Parses a whole string as a JSON object; malformed text throws JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectParser implements ValueParser<JSONObject> {
    @Override
    public JSONObject parse(String value) throws JSONException {
        return new JSONObject(value);
    }
}
