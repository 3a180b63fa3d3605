/*
 * A Flags subtype with type code 3 and name participation; its JSON adds only the experiment id,
 * read from its builder at construction.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Participation in the experiment whose id it carries. */
class DurationResult extends Flags {
    private final long id;

    DurationResult(DurationBuilder<?> builder) {
        super(builder);
        this.id = DurationBuilder._accessExperimentId(builder);
    }

    @Override
    int getType() {
        return 3;
    }

    @Override
    String getName() {
        return "participation";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("id", id);
    }
}
