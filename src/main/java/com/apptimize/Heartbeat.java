/*
 * Collects log lines as JSON objects. record holds them in a queue of at most 100 until start
 * finds the manager's connector; from then on the connector receives the held lines and every
 * later one.
 */
package com.apptimize;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

// The log lines for the dashboard: the recent ones until it is ready, then each as it comes
final class Heartbeat {
    private static final BoundedQueue<JSONObject> recent = new BoundedQueue<>(100);
    private static DashboardConnector connector;

    private Heartbeat() {
    }

    static void start() {
        DashboardConnector ready = Apptimize.manager == null ? null : Apptimize.manager.getConnector();
        if (ready == null) {
            return;
        }
        // Only the connector swap and the choice between holding and sending are locked; the
        // sending itself happens outside the lock.
        synchronized (Heartbeat.class) {
            connector = ready;
        }
        for (JSONObject line : recent.getAll()) {
            ready.sendOrQueue(line);
        }
    }

    static void record(String level, String tag, String message, Throwable error) {
        JSONObject line = new JSONObject();
        try {
            line.put("level", level);
            line.put("tag", tag);
            line.put("message", message);
            // For a null error, JSONObject.put with a null value removes the key, so the line has
            // no error field.
            line.put("error", error == null ? null : Log.getStackTraceString(error));
        } catch (JSONException e) {
            return;
        }
        DashboardConnector current;
        synchronized (Heartbeat.class) {
            current = connector;
            if (current == null) {
                recent.add(line);
                return;
            }
        }
        current.sendOrQueue(line);
    }
}
