/*
 * Holds two string-keyed maps, pending and applied, under the instance lock, with a JSON form;
 * flushPartial clears pending only and flushAll clears both.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ExperimentDetails {
    private static final String PENDING = "pending";
    private static final String APPLIED = "applied";
    private final Map<String, Object> pending;
    private final Map<String, Object> applied;

    private ExperimentDetails(Map<String, Object> pending, Map<String, Object> applied) {
        this.pending = pending;
        this.applied = applied;
    }

    static ExperimentDetails create() {
        return new ExperimentDetails(new HashMap<>(), new HashMap<>());
    }

    static ExperimentDetails fromJson(JSONObject json) throws JSONException {
        // Both keys must be present or getJSONObject throws; the maps are copied into HashMaps so
        // that the flush methods can clear them.
        return new ExperimentDetails(new HashMap<>(JsonConverter.toStringMap(json.getJSONObject(PENDING))),
                new HashMap<>(JsonConverter.toStringMap(json.getJSONObject(APPLIED))));
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PENDING, JsonConverter.toJsonObject(pending));
        json.put(APPLIED, JsonConverter.toJsonObject(applied));
        return json;
    }

    synchronized void flushAll() {
        pending.clear();
        applied.clear();
    }

    synchronized void flushPartial() {
        pending.clear();
    }
}
