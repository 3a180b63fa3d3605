/*
 * Parsed form of the metadata document: a version, a key and a fixed list of ExperimentConfig,
 * built by parse and written back by toJson. Variants are not stored: getRecords rebuilds them on
 * every call by visiting each experiment's children with a VariantCollector. find, getPayloads and
 * getClauses all build on that walk. Like Action, matches double-dispatches to a ProjectSettings
 * visitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ActionFactory implements ExperimentBase, Predicate {
    private static final String VERSION = "version";
    private static final String KEY = "key";
    private static final String EXPERIMENTS = "experiments";

    private final int version;
    private final String key;
    private final List<ExperimentConfig> experiments;

    ActionFactory(int version, String key, List<ExperimentConfig> experiments) {
        this.version = version;
        this.key = key;
        // Copies into an unmodifiable list, so later changes to the caller's list do not reach
        // this object.
        this.experiments = Collections.unmodifiableList(new ArrayList<>(experiments));
    }

    /**
     * A missing experiments array gives an empty list, a missing version reads 0 and a missing key
     * reads null. An array element that is not an object throws JSONException and aborts the whole
     * parse.
     */
    static ActionFactory parse(JSONObject json, ClientConfig config) throws JSONException, SdkException {
        List<ExperimentConfig> experiments = new ArrayList<>();
        JSONArray array = json.optJSONArray(EXPERIMENTS);
        for (int i = 0; array != null && i < array.length(); i++) {
            experiments.add(ExperimentConfig.fromJson(array.getJSONObject(i), config));
        }
        return new ActionFactory(json.optInt(VERSION), json.optString(KEY, null), experiments);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (ExperimentConfig experiment : experiments) {
            array.put(experiment.toJson());
        }
        json.put(VERSION, version);
        json.put(KEY, key);
        json.put(EXPERIMENTS, array);
        return json;
    }

    ExperimentRecord find(Long id) {
        for (ExperimentRecord record : getRecords()) {
            // A null id matches nothing, so find(null) always returns null after walking every
            // record.
            if (id != null && record.getId() == id)
                return record;
        }
        return null;
    }

    // The variants of every experiment.
    List<ExperimentRecord> getRecords() {
        List<ExperimentRecord> variants = new ArrayList<>();
        VariantCollector collector = new VariantCollector(this, variants);
        for (ExperimentConfig experiment : experiments) {
            for (Predicate child : experiment.getChildren()) {
                child.matches(collector);
            }
        }
        return variants;
    }

    List<Payload> getPayloads() {
        return new ArrayList<Payload>(getRecords());
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List getItems() {
        return experiments;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public List<Clause> getClauses() {
        List<Clause> clauses = new ArrayList<>();
        for (ExperimentRecord record : getRecords()) {
            for (Action action : record.getItems()) {
                // Only ValueAction items contribute clauses; other actions are skipped.
                if (action instanceof ValueAction)
                    clauses.add(((ValueAction) action).getClause());
            }
        }
        return clauses;
    }

    @Override
    public boolean matches(ProjectSettings visitor) {
        return visitor.matches(this);
    }

    @Override
    public List<Predicate> getChildren() {
        // Unlike getItems, this returns a fresh modifiable copy.
        return new ArrayList<Predicate>(experiments);
    }
}
