/*
 * Keeps, under the instance lock, a first-seen time per id and the time of the latest new id, with
 * a JSON form for storage. Only the first time for an id is kept, and lastUpdate moves only when a
 * new id is added.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The time each experiment or variant id was first seen.
 */
class EventLog {
    private final Map<Long, Long> entries = new HashMap<>();
    private long lastUpdate;

    synchronized Map<Long, Long> getEntries() {
        return new HashMap<>(entries);
    }

    synchronized long getLastUpdate() {
        return lastUpdate;
    }

    synchronized boolean recordIds(Set<Long> ids, long time) {
        boolean changed = false;
        if (ids != null) {
            for (Long id : ids) {
                // With |= every id is still checked, so all new ones are recorded after the first
                // change; a null set gives false.
                changed |= markIfAbsent(id, time);
            }
        }
        return changed;
    }

    synchronized boolean markIfAbsent(long id, long time) {
        // E.g. markIfAbsent(5, 100) stores 100 and returns true; a later markIfAbsent(5, 200)
        // returns false and 5 keeps 100.
        if (entries.containsKey(id)) {
            return false;
        }
        entries.put(id, time);
        lastUpdate = time;
        return true;
    }

    synchronized boolean contains(long id) {
        return entries.containsKey(id);
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject ids = new JSONObject();
        for (Map.Entry<Long, Long> entry : entries.entrySet()) {
            // JSON keys are strings, so ids are written as decimal text and load parses them back.
            ids.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return new JSONObject().put("entries", ids).put("lastUpdate", lastUpdate);
    }

    synchronized void load(JSONObject json) {
        entries.clear();
        // Clearing first makes load(null) give an empty log with lastUpdate 0.
        lastUpdate = 0;
        if (json == null) {
            return;
        }
        JSONObject ids = json.optJSONObject("entries");
        if (ids != null) {
            for (Iterator<String> keys = ids.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A key that is not a decimal long throws NumberFormatException after the entries
                // were cleared; a value that is not a number reads as 0.
                entries.put(Long.valueOf(key), ids.optLong(key));
            }
        }
        // A missing lastUpdate reads as 0.
        lastUpdate = json.optLong("lastUpdate");
    }
}
