/*
 * Base for actions that set one named value. It holds the key, an optional value, a use-default
 * flag and optional rule sources, lists those rules, and writes all of it to JSON. Subclasses
 * supply only the type name.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KeyedAction extends Action implements SnapshotSource {
    static final String KEY = "key";
    static final String VALUE = "value";
    static final String USE_DEFAULT = "useDefault";

    private final String key;
    private final Object value;
    private final boolean useDefault;
    private final RuleSource rules;
    private final RuleContext context;

    /**
     * The value-less form passes null, and a null value is left out of the JSON.
     */
    KeyedAction(String key, boolean useDefault, RuleSource rules, RuleContext context) {
        this(key, null, useDefault, rules, context);
    }

    KeyedAction(String key, Object value, boolean useDefault, RuleSource rules, RuleContext context) {
        this.key = key;
        this.value = value;
        this.useDefault = useDefault;
        this.rules = rules;
        this.context = context;
    }

    public String getKey() {
        return key;
    }

    public abstract String getType();

    public String getName() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean useDefaultValue() {
        return useDefault;
    }

    @Override
    public List<FilterRule> getActiveItems() {
        // A missing source yields an immutable empty list, so callers must not add to it.
        return rules == null ? Collections.<FilterRule>emptyList() : rules.getAllRules();
    }

    @Override
    public List<FilterRule> getPendingItems() {
        return context == null ? Collections.<FilterRule>emptyList() : context.getRules();
    }

    @Override
    protected void writeToJson(JSONObject json) throws JSONException {
        if (rules != null)
            rules.writeJson(json);
        if (context != null)
            context.writeJson(json);
        // These are put after the rules and context write theirs, so they replace any keys of the
        // same name.
        json.put(TYPE, getType());
        json.put(KEY, key);
        json.put(USE_DEFAULT, useDefault);
        if (value != null)
            json.put(VALUE, value);
    }
}
