/*
 * A JSON object filled at construction with the version and the payload's rules and inverted
 * rules, rendered for the given context.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class PayloadEntry extends JSONObject {
    PayloadEntry(DashboardConnector connector, Long version, Payload payload, SyncContext context) throws JSONException {
        put("version", version);
        put("rules", payload.toRulesJson(context));
        put("invertedRules", payload.toInvertedRulesJson(context));
    }
}
