/*
 * A named source of rule values. By default the value is looked up by name in the sync context,
 * the source does not count as a version source, and a missing value is logged at debug level;
 * subclasses can override each of these.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Where a rule's value comes from; written back under the key it was parsed from.
abstract class ValueSource {
    private final String jsonKey;
    final String name;

    ValueSource(String jsonKey, String name) {
        this.jsonKey = jsonKey;
        this.name = name;
    }

    void writeTo(JSONObject json) throws JSONException {
        json.put(jsonKey, name);
    }

    boolean isVersionSource(SyncContext context) {
        return false;
    }

    Object getValue(SyncContext context) {
        return context.get(name);
    }

    void onMissingValue() {
        Logger.debug(FilterRule.className, "No value for " + name);
    }
}
