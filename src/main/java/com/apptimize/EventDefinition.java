/*
 * Wraps a private copy of an event definition's JSON and lets a ProjectSettings visitor match it
 * by calling back with this object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EventDefinition implements Predicate {
    private final JSONObject json;

    private EventDefinition(JSONObject json) {
        this.json = json;
    }

    static EventDefinition fromJson(JSONObject json, ClientConfig config) throws JSONException {
        // Reparsing the string makes a deep copy, so later edits to the caller's object do not
        // reach this definition.
        return new EventDefinition(new JSONObject(json.toString()));
    }

    JSONObject toJson() {
        // Returns the held object itself, so changes made by the caller alter this definition.
        return json;
    }

    @Override
    public boolean matches(ProjectSettings visitor) {
        return visitor.matches(this);
    }
}
