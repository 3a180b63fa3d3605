/*
 * Serializes the server's acknowledgement of a batch. The server time and the first and last
 * sequence numbers are copied from the builder once, at construction. writeFields writes them
 * under serverTime, firstSeq and lastSeq, beside the event name "response" and a fixed type code.
 * No check is made here that the first sequence comes before the last.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The server took a batch: its date and the first and last sequence sent. */
class TimeRangeResult extends Flags {
    private final long serverTime;
    private final long firstSequence;
    private final long lastSequence;

    TimeRangeResult(TimeRangeBuilder<?> builder) {
        super(builder);
        this.serverTime = TimeRangeBuilder._accessServerTime(builder);
        this.firstSequence = TimeRangeBuilder._accessFirstSequence(builder);
        this.lastSequence = TimeRangeBuilder._accessLastSequence(builder);
    }

    @Override
    int getType() {
        return 9;
    }

    @Override
    String getName() {
        return "response";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("serverTime", serverTime);
        json.put("firstSeq", firstSequence);
        json.put("lastSeq", lastSequence);
    }
}
