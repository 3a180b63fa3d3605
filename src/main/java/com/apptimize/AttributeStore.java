/*
 * Persists attributes, grouped by AttributeType, as one JSON string under the "attributes" key of
 * ExperimentStore for the given source. The map is loaded lazily on first use and then cached.
 * changed and clear write the whole map back, while the getters only read per-type views of it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AttributeStore {
    private static final String KEY = "attributes";
    private final ExperimentSource source;
    /**
     * Null until map() first runs; afterwards every read and write goes through this cached copy.
     */
    private AttributeMap attributes;

    AttributeStore(ExperimentSource source, ClientConfig config) {
        this.source = source;
    }

    private synchronized AttributeMap map() {
        if (attributes == null) {
            String value = ExperimentStore.read(source, KEY);
            try {
                // A missing stored value and unparsable JSON both start an empty map, so a corrupt
                // store is dropped silently and overwritten on the next write.
                attributes = value == null ? new AttributeMap() : AttributeMap.fromJson(new JSONObject(value));
            } catch (JSONException e) {
                attributes = new AttributeMap();
            }
        }
        return attributes;
    }

    synchronized boolean changed(AttributeType type, Map<String, Object> values) {
        // Writes back only when the merge reports a change, so updates that change nothing never
        // touch storage.
        boolean changed = map().mergeValues(type, values);
        if (changed)
            ExperimentStore.write(source, KEY, attributes.toJson().toString());
        return changed;
    }

    synchronized void clear(AttributeType type) {
        // Unlike changed, this always rewrites storage, even when nothing of this type was held.
        map().removeQualified(type);
        ExperimentStore.write(source, KEY, attributes.toJson().toString());
    }

    /**
     * Not synchronized itself, but map() is, so the lazy load still happens only once.
     */
    Map<String, Object> getModified() {
        return map().getUnqualified(AttributeType.ATTRIBUTES);
    }

    Map<String, Object> getOverrides() {
        return map().getUnqualified(AttributeType.OVERRIDES);
    }

    // Every scope but the overrides, by plain key, for targeting.
    Map<String, Object> getDefaults() {
        Map<String, Object> values = new HashMap<>();
        // Later types overwrite equal keys from earlier ones in enum order, so SYSTEM wins over
        // DEFAULT when both hold the same plain key.
        for (AttributeType type : AttributeType.values()) {
            if (type != AttributeType.OVERRIDES)
                values.putAll(map().getUnqualified(type));
        }
        return values;
    }

    Map<String, Object> getAttributesFor(AttributeScope scope) {
        return map().filter(scope);
    }

    Map<String, Object> getForType(AttributeType type) {
        return map().getUnqualified(type);
    }
}
