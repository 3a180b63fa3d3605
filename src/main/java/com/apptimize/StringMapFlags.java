/*
 * Serializes a named event together with its map of values. The name and the map are taken from
 * the builder once, at construction, and are not changed afterwards. writeFields writes the name
 * under "name" and the converted map under "values", next to the fixed type code and event name
 * that the base class pairs with them.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A named event with a map of values. */
class StringMapFlags extends Flags {
    private final String eventName;
    private final Map<String, Object> values;

    StringMapFlags(StringMapBuilder<?> builder) {
        super(builder);
        this.eventName = StringMapBuilder._accessName(builder);
        this.values = StringMapBuilder._accessProperties(builder);
    }

    @Override
    int getType() {
        return 2;
    }

    @Override
    String getName() {
        return "values";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("name", eventName);
        json.put("values", toJson(values));
    }
}
