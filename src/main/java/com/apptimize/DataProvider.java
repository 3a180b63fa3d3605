/*
 * Collects JSON snapshots as string-keyed maps in arrival order; enqueue and getSnapshots share
 * the instance lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class DataProvider {
    private final List<Map<String, Object>> snapshots = new ArrayList<>();

    DataProvider(ExperimentSource source, ClientConfig config) {
    }

    synchronized void enqueue(JSONObject json) {
        snapshots.add(JsonConverter.toStringMap(json));
    }

    synchronized List<Map<String, Object>> getSnapshots() {
        // A new list on each call, so callers can iterate while others enqueue; the maps inside it
        // are shared, not copied.
        return new ArrayList<>(snapshots);
    }
}
