/*
 * Keeps the enrolled variant ids, the accumulated metric values and the change times, and stores
 * them in the source as one JSON value. The constructor restores the saved state. Each change
 * moves changedTime forward and asks the saver for a deferred save, while stop saves immediately.
 * currentResult builds a RefreshResult from the live fields, and apply records the timestamp of
 * the last result that was applied. All of the non-private methods share this object's lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The user's results (enrolled variants, metric values) and the time they last changed, kept in the source.
class TimingTracker {
    private static final String TAG = TimingTracker.class.getSimpleName();
    private static final String KEY = "results";
    private final ExperimentSource source;
    private final RunnableTask saver;
    /**
     * A TreeSet keeps the ids unique and in ascending order.
     */
    private final Set<Long> enrolled = new TreeSet<>();
    private final Map<String, Double> metrics = new HashMap<>();
    private long changedTime;
    /**
     * The session bounds start at construction time and are never saved; record replaces them.
     */
    private long sessionStart = System.currentTimeMillis();
    private long sessionEnd = sessionStart;
    private long appliedTime;

    TimingTracker(ExperimentSource source, ClientConfig config) {
        this.source = source;
        // Saving goes through a task from the config's factory; schedule(2000) asks it for a
        // deferred save rather than writing on the caller's path.
        this.saver = config.getTaskFactory().newRunnableTask(this::save);
        String value = ExperimentStore.read(source, KEY);
        // With no saved value, both times stay at zero and the set and map stay empty.
        if (value == null)
            return;
        try {
            // A parse error stops the restore where it happens, and fields read before it keep
            // their values. For example, a saved value with no "applied" key keeps its timestamp
            // but loads no ids or metrics.
            JSONObject json = new JSONObject(value);
            changedTime = json.getLong("timestamp");
            appliedTime = json.getLong("applied");
            JSONArray ids = json.getJSONArray("enrolled");
            for (int i = 0; i < ids.length(); i++)
                enrolled.add(ids.getLong(i));
            JSONObject values = json.getJSONObject("metrics");
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                metrics.put(key, values.getDouble(key));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "results not read", e);
        }
    }

    synchronized RefreshResult currentResult() {
        return new RefreshResult(changedTime, sessionStart, sessionEnd, enrolled, metrics);
    }

    synchronized long getTime() {
        return appliedTime;
    }

    synchronized void record(long start, long end) {
        sessionStart = start;
        sessionEnd = end;
    }

    synchronized void markEnrolled(long id) {
        // Only a new id counts as a change; enrolling the same id again neither moves the time nor
        // saves.
        if (enrolled.add(id))
            changed();
    }

    synchronized void addMetric(String key, double value) {
        // Adds to the running total. For example, addMetric("m", 2) followed by addMetric("m", 3)
        // leaves 5.0, and a first value is stored as given.
        Double total = metrics.get(key);
        metrics.put(key, total == null ? value : total + value);
        changed();
    }

    /**
     * Unlike addMetric, this replaces any earlier value.
     */
    synchronized void putMetric(String key, double value) {
        metrics.put(key, value);
        changed();
    }

    // Each change gets a later time than the one before, so an upload taken in the same millisecond still differs.
    private void changed() {
        // Example: if changedTime is 1000 and the clock reads 1000 again, the new time is 1001; a
        // clock that went back and reads 900 also gives 1001.
        changedTime = Math.max(System.currentTimeMillis(), changedTime + 1);
        saver.schedule(2000);
    }

    synchronized void apply(RefreshResult result) {
        // Leaves changedTime alone, so applying a result never looks like a local change.
        appliedTime = result.getTimestamp();
        saver.schedule(2000);
    }

    synchronized void stop() {
        // Writes at once, without waiting for any save that is already scheduled.
        save();
    }

    private synchronized void save() {
        try {
            // The saved object is the result's JSON with an added applied field, which the
            // constructor reads back together with timestamp, enrolled and metrics.
            ExperimentStore.write(source, KEY, currentResult().toJson().put("applied", appliedTime).toString());
        } catch (JSONException e) {
            Logger.error(TAG, "results not saved", e);
        }
    }
}
