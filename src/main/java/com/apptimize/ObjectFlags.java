/*
 * Writes a named event with type code 1 and name "event". The builder's name, the key's name() and
 * the attribute map, converted through Flags' toJson, go into the JSON.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A named event of a SyncKey category with its attributes. */
class ObjectFlags extends Flags {
    private final String eventName;
    private final SyncKey key;
    private final Map<String, Object> attributes;

    ObjectFlags(ObjectBuilder<?> builder) {
        super(builder);
        this.eventName = ObjectBuilder._accessName(builder);
        this.key = ObjectBuilder._accessKey(builder);
        this.attributes = ObjectBuilder._accessProperties(builder);
    }

    @Override
    int getType() {
        return 1;
    }

    @Override
    String getName() {
        return "event";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("name", eventName);
        // A missing key is passed as null, and org.json's put removes a key given a null value, so
        // the field is then absent.
        json.put("key", key == null ? null : key.name());
        json.put("attributes", toJson(attributes));
    }
}
