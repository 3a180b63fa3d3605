/*
 * A JSON object holding one variable's name, type and default value, filled at construction. A
 * null default leaves the defaultValue key out, because JSONObject.put with null removes the key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariableEntry extends JSONObject {
    VariableEntry(DashboardConnector connector, ApptimizeVar variable, String type, Object defaultValue) throws JSONException {
        put("name", VarAccessors.getName(variable));
        put("type", type);
        put("defaultValue", defaultValue);
    }
}
