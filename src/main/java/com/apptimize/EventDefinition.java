package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class EventDefinition implements Predicate {
    private final JSONObject json;

    private EventDefinition(JSONObject json) {
        this.json = json;
    }

    static EventDefinition fromJson(JSONObject json, ClientConfig config) throws JSONException {
        return new EventDefinition(new JSONObject(json.toString()));
    }

    JSONObject toJson() {
        return json;
    }

    @Override
    public boolean matches(ProjectSettings visitor) {
        return visitor.matches(this);
    }

    @Override
    public List<Predicate> getChildren() {
        return Collections.emptyList();
    }
}
