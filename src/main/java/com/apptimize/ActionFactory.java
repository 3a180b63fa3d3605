package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ActionFactory implements ExperimentBase, Predicate {
    private static final String VERSION = "version";
    private static final String KEY = "key";
    private static final String RECORDS = "variants";

    private final int version;
    private final String key;
    private final List<ExperimentRecord> records;

    ActionFactory(int version, String key, List<ExperimentRecord> records) {
        this.version = version;
        this.key = key;
        this.records = Collections.unmodifiableList(new ArrayList<>(records));
    }

    static ActionFactory parse(JSONObject json, ClientConfig config) throws JSONException, SdkException {
        List<ExperimentRecord> records = new ArrayList<>();
        JSONArray array = json.optJSONArray(RECORDS);
        for (int i = 0; array != null && i < array.length(); i++) {
            records.add(ExperimentRecord.fromJson(array.getJSONObject(i), config));
        }
        return new ActionFactory(json.optInt(VERSION), json.optString(KEY, null), records);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (ExperimentRecord record : records) {
            array.put(record.toJson());
        }
        json.put(VERSION, version);
        json.put(KEY, key);
        json.put(RECORDS, array);
        return json;
    }

    ExperimentRecord find(Long id) {
        for (ExperimentRecord record : records) {
            if (id != null && record.getTimestamp() == id)
                return record;
        }
        return null;
    }

    Collection<ExperimentRecord> getRecords() {
        return records;
    }

    List<Payload> getPayloads() {
        return new ArrayList<Payload>(records);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List getItems() {
        return records;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public List<Clause> getClauses() {
        List<Clause> clauses = new ArrayList<>();
        for (ExperimentRecord record : records) {
            for (Action action : record.getItems()) {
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
        return new ArrayList<Predicate>(records);
    }
}
