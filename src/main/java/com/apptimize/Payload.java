/*
 * A versioned payload that renders its rules, and its inverted rules, as JSON arrays for a sync
 * context.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

interface Payload {
    Long getVersion();

    JSONArray toRulesJson(SyncContext context) throws JSONException;

    JSONArray toInvertedRulesJson(SyncContext context) throws JSONException;
}
