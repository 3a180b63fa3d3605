package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable snapshot of an experiment, the ids forced on it, and its attributes, serialized as
 * JSON under three keys. Every with* method returns a new Container and leaves this one unchanged,
 * and fromJson and toJson round-trip the same three keys.
 */
class Container {
    private static final String EXPERIMENT = "experiment";
    private static final String FORCED = "forced";
    private static final String ATTRIBUTES = "attributes";

    private final ExperimentBase experiment;
    private final Set<Long> forcedIds;
    private final Map<String, Object> attributes;

    Container(ExperimentBase experiment, Set<Long> forcedIds, Map<String, Object> attributes) {
        this.experiment = experiment;
        // Copies both collections into unmodifiable ones, so later edits to the caller's set or
        // map never reach this Container; a null set or map throws NullPointerException here.
        this.forcedIds = Collections.unmodifiableSet(new HashSet<>(forcedIds));
        this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
    }

    static Container fromJson(JSONObject json, ClientConfig config) throws JSONException, SdkException {
        Set<Long> forced = new HashSet<>();
        // getJSONArray throws JSONException when "forced" is missing, and the getters below do the
        // same for their keys, so all three keys are required.
        JSONArray ids = json.getJSONArray(FORCED);
        for (int i = 0; i < ids.length(); i++) {
            forced.add(ids.getLong(i));
        }
        return new Container(ActionFactory.parse(json.getJSONObject(EXPERIMENT), config), forced,
                JsonConverter.toStringMap(json.getJSONObject(ATTRIBUTES)));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // toJson casts the experiment back to ActionFactory, so only ActionFactory experiments, as
        // fromJson produces, can be serialized.
        json.put(EXPERIMENT, ((ActionFactory) experiment).toJson());
        json.put(FORCED, new JSONArray(forcedIds));
        json.put(ATTRIBUTES, JsonConverter.toJsonObject(attributes));
        return json;
    }

    Set<Long> getForcedIds() {
        // Returns a fresh mutable copy, so changing it does not affect this Container.
        return new HashSet<>(forcedIds);
    }

    Container withForced(Set<Long> ids) {
        return new Container(experiment, ids, attributes);
    }

    Container withAttributes(Map<String, Object> values) {
        return new Container(experiment, forcedIds, values);
    }

    Container withExperiment(ExperimentBase value) {
        return new Container(value, forcedIds, attributes);
    }

    Long getActiveId() {
        // The experiment's version, widened to long, serves as the active id; with no experiment
        // the result is null.
        return experiment == null ? null : (long) experiment.getVersion();
    }

    ExperimentBase getExperiment() {
        return experiment;
    }
}
