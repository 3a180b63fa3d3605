/*
 * Gathers the inputs of one evaluation pass. The data snapshots, tag sets, settings and task id
 * are kept as they are given. Defaults, flags and attributes are merged into one map that answers
 * has and get through ValueLookup. getRunParams returns that same map rather than a copy, so any
 * change made to it also shows in later lookups.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SyncContext implements ValueLookup {
    private final List<Map<String, Object>> dataSnapshots;
    private final Map<String, Set<String>> tagSets;
    private final DefaultSettings config;
    private final int taskId;
    private final Map<String, Object> values = new HashMap<>();

    SyncContext(UserProperties userProperties, Map<String, Object> attributes, Map<String, Object> defaults,
                Map<String, Boolean> flags, List<Map<String, Object>> dataSnapshots,
                Map<String, Set<String>> tagSets, DefaultSettings config, int taskId) {
        this.dataSnapshots = dataSnapshots;
        this.tagSets = tagSets;
        this.config = config;
        this.taskId = taskId;
        // The order sets precedence: flags overwrite defaults, and attributes overwrite both. For
        // example, defaults {a:1}, flags {a:true} and attributes {a:"x"} leave a = "x". A null map
        // in any of the three makes putAll throw NullPointerException.
        values.putAll(defaults);
        values.putAll(flags);
        values.putAll(attributes);
    }

    /**
     * Returns this object itself, so lookups through it use the merged map.
     */
    ValueLookup getLookup() {
        return this;
    }

    @Override
    public boolean has(String name) {
        return values.containsKey(name);
    }

    @Override
    public Object get(String name) {
        return values.get(name);
    }

    Map<String, Object> getRunParams() {
        return values;
    }

    DefaultSettings getConfig() {
        return config;
    }

    int getTaskId() {
        return taskId;
    }

    List<Map<String, Object>> getDataSnapshots() {
        return dataSnapshots;
    }

    Map<String, Set<String>> getTagSets() {
        return tagSets;
    }
}
