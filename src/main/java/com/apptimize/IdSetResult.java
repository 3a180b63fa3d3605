/*
 * An event of type 6 named identifiers that adds the id set and the attribute map to the common
 * event JSON.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The ids of the experiments the user is enrolled in, with the attributes. */
class IdSetResult extends Flags {
    private final Set<Long> ids;
    private final Map<String, Object> attributes;

    IdSetResult(IdSetBuilder<?> builder) {
        super(builder);
        this.ids = IdSetBuilder._accessIds(builder);
        this.attributes = IdSetBuilder._accessAttributes(builder);
    }

    @Override
    int getType() {
        return 6;
    }

    @Override
    String getName() {
        return "identifiers";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        // ids go through the collection overload and become a JSON array; null attributes become
        // JSONObject.NULL.
        json.put("ids", toJson(ids));
        json.put("attributes", toJson(attributes));
    }
}
