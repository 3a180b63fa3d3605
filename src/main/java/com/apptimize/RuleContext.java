/*
 * Reads device rules from the deviceRules array of a JSON object, writes them back under the same
 * key, and hands them out through getRules as an unmodifiable list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RuleContext {
    /**
     * Shared instance for JSON without rules; its list is immutable like every parsed one.
     */
    static final RuleContext EMPTY = new RuleContext(Collections.<FilterRule>emptyList());
    private static final String RULES = "deviceRules";
    private final List<FilterRule> rules;

    private RuleContext(List<FilterRule> rules) {
        this.rules = rules;
    }

    static RuleContext fromJson(JSONObject json, ClientConfig config) throws JSONException {
        // optJSONArray gives null when the key is missing or holds no array, and both cases yield
        // EMPTY.
        JSONArray array = json.optJSONArray(RULES);
        if (array == null)
            return EMPTY;
        List<FilterRule> rules = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException for a non-object element, and any parse failure
            // aborts the whole list.
            rules.add(FilterRule.parse(array.getJSONObject(i), config));
        }
        return new RuleContext(Collections.unmodifiableList(rules));
    }

    void writeJson(JSONObject json) throws JSONException {
        // Empty lists are omitted, so an empty array written and read back yields EMPTY.
        if (!rules.isEmpty())
            json.put(RULES, FilterRule.toJsonArray(rules));
    }

    List<FilterRule> getRules() {
        return rules;
    }
}
