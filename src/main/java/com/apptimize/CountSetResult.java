/*
 * Event kind with the type code 14 and the name "reset" that writes the version and the remaining
 * ids, both taken from its builder, as JSON fields.
 */
package com.apptimize;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The enrolments were reset (to a metadata version, or -1) leaving these ids. */
class CountSetResult extends Flags {
    private final int version;
    private final Set<Long> ids;

    CountSetResult(CountSetBuilder<?> builder) {
        super(builder);
        this.version = CountSetBuilder._accessVersion(builder);
        this.ids = CountSetBuilder._accessIds(builder);
    }

    @Override
    int getType() {
        return 14;
    }

    @Override
    String getName() {
        return "reset";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("version", version);
        // The id set is converted by the toJson helper before it is stored under "ids".
        json.put("ids", toJson(ids));
    }
}
