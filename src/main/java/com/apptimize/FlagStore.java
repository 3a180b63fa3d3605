/*
 * Reads the saved boolean flags from the database on every call, with no cache; a missing or
 * malformed value yields an empty BoolMap's values.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FlagStore {
    private final ExperimentSource source;

    FlagStore(ExperimentSource source, ClientConfig config) {
        this.source = source;
    }

    Map<String, Boolean> getAll() {
        String value = ExperimentStore.read(source, "flags");
        try {
            return (value == null ? new BoolMap() : BoolMap.fromJson(new JSONObject(value))).getValues();
        } catch (JSONException e) {
            return new BoolMap().getValues();
        }
    }
}
