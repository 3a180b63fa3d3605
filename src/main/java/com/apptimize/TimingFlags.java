/*
 * Serializes a backward clock jump as the event clockChange. The expected and the actual time are
 * copied from the builder at construction and written under those two keys, next to a fixed type
 * code. Both are written exactly as given; no difference between them is computed here.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The wall clock went back: the expected and the read time. */
class TimingFlags extends Flags {
    private final long expected;
    private final long actual;

    TimingFlags(TimingBuilder<?> builder) {
        super(builder);
        this.expected = TimingBuilder._accessExpectedTime(builder);
        this.actual = TimingBuilder._accessActualTime(builder);
    }

    @Override
    int getType() {
        return 8;
    }

    @Override
    String getName() {
        return "clockChange";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("expected", expected);
        json.put("actual", actual);
    }
}
