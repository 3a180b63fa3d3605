/*
 * Immutable record of one refresh: a timestamp, a start and end, the enrolled ids and named
 * metrics, of which toJson writes only the timestamp, ids and metrics.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RefreshResult {
    private final long timestamp;
    private final long start;
    private final long end;
    private final Set<Long> enrolled;
    private final Map<String, Double> metrics;

    /**
     * Both collections are copied, so later changes by the caller don't reach this object; the
     * TreeSet orders ids ascending and rejects null ids.
     */
    RefreshResult(long timestamp, long start, long end, Set<Long> enrolled, Map<String, Double> metrics) {
        this.timestamp = timestamp;
        this.start = start;
        this.end = end;
        this.enrolled = new TreeSet<>(enrolled);
        this.metrics = new HashMap<>(metrics);
    }

    long getTimestamp() {
        return timestamp;
    }

    long getStart() {
        return start;
    }

    long getEnd() {
        return end;
    }

    JSONObject toJson() throws JSONException {
        // start and end are not written; enrolled ids come out in ascending order, so {7, 3}
        // becomes [3,7].
        return new JSONObject().put("timestamp", timestamp).put("enrolled", new JSONArray(enrolled))
                .put("metrics", new JSONObject(metrics));
    }
}
