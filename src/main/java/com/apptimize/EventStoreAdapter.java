/*
 * A Setter that saves and restores the recorder's tracker as JSON under the key eventRecorder;
 * shouldClear is always false, and set and getValue go straight to the tracker.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EventStoreAdapter implements Setter<JSONObject> {
    final EventRecorder recorder;

    EventStoreAdapter(EventRecorder recorder) {
        this.recorder = recorder;
    }

    public String getKey() {
        return "eventRecorder";
    }

    public void set(JSONObject value) {
        recorder.tracker.load(value);
    }

    public Object getValue() throws JSONException {
        return recorder.tracker.toJson();
    }

    public boolean shouldClear() {
        return false;
    }
}
