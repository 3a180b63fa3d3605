/*
 * Event kind with the type code 12 and the name "overflow" that adds the pending count, taken from
 * its builder, to its JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Sent in place of further events while this many are pending. */
class CountFlags extends Flags {
    private final int count;

    CountFlags(CountBuilder<?> builder) {
        super(builder);
        this.count = CountBuilder._accessCount(builder);
    }

    @Override
    int getType() {
        return 12;
    }

    @Override
    String getName() {
        return "overflow";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("count", count);
    }
}
