/*
 * Wraps an experiment's target constraints, each built from one nested JSON array and written back
 * in the same order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TargetGroups {
    private List<TargetConstraint> rules;

    private TargetGroups(List<TargetConstraint> rules) {
        this.rules = rules;
    }

    public static TargetGroups empty() {
        return new TargetGroups(new ArrayList<TargetConstraint>());
    }

    public static TargetGroups fromJson(JSONArray json) throws JSONException {
        List<TargetConstraint> constraints = new ArrayList<>();
        // Every element must itself be a JSON array; anything else makes getJSONArray throw
        // JSONException.
        for (int i = 0; i != json.length(); ++i) {
            constraints.add(TargetConstraint.fromJson(json.getJSONArray(i)));
        }
        return new TargetGroups(constraints);
    }

    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (TargetConstraint constraint : rules) {
            json.put(constraint.toJson());
        }
        return json;
    }

    public List<TargetConstraint> getRules() {
        // Returns the live list; empty() gives an empty mutable list, which
        // ExperimentConfig.toJson checks before writing the section.
        return rules;
    }
}
