/*
 * Base of serialized log events. The constructor copies the sequence, clock values and extras out
 * of a builder, and toJson writes these common fields before calling writeFields, which subclasses
 * override to add their own. The static helpers convert maps and collections for writing, and read
 * sequence, time and state back out of stored JSON.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the local event log, built by an AbstractBuilder and queued as JSON.
 */
public abstract class Flags {
    final long sequence;
    final long time;
    final long wallClock;
    final long elapsed;
    final long clockOffset;
    final Map<String, Object> state;

    Flags(AbstractBuilder<?, ?> builder) {
        this.sequence = AbstractBuilder._accessSequence(builder);
        this.time = AbstractBuilder._accessTime(builder);
        this.wallClock = AbstractBuilder._accessWallClock(builder);
        this.elapsed = AbstractBuilder._accessElapsed(builder);
        this.clockOffset = AbstractBuilder._accessClockOffset(builder);
        this.state = AbstractBuilder._accessExtras(builder);
    }

    abstract int getType();

    abstract String getName();

    Map<String, Object> getState() {
        return state;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", getName());
        json.put("seq", sequence);
        json.put("time", time);
        json.put("wallClock", wallClock);
        json.put("elapsed", elapsed);
        json.put("clockOffset", clockOffset);
        // A null state is written as JSONObject.NULL rather than left out, so the state key is
        // always present.
        json.put("state", toJson(state));
        writeFields(json);
        return json;
    }

    void writeFields(JSONObject json) throws JSONException {
    }

    static Object toJson(Map<?, ?> map) throws JSONException {
        return map == null ? JSONObject.NULL : JsonConverter.toJsonObject(map);
    }

    /**
     * Chosen over the map overload for sets and lists, so a set of ids becomes a JSON array.
     */
    static JSONArray toJson(Collection<?> values) {
        return new JSONArray(values);
    }

    static long readSequenceNumber(JSONObject json) throws JSONException {
        return json.getLong("seq");
    }

    static long readTimestamp(JSONObject json) throws JSONException {
        return json.getLong("time");
    }

    static Map<String, Object> readState(JSONObject json) {
        JSONObject state = json.optJSONObject("state");
        // An event without a state object, or with a state that is not an object, reads back as a
        // new empty map.
        return state == null ? new java.util.HashMap<String, Object>() : JsonConverter.toStringMap(state);
    }
}
