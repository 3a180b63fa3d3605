/*
 * Collects events in memory and writes them all in one transaction of the database's write
 * session. The list is cleared only after the transaction was marked successful and ended. If
 * writing throws, the exception propagates and the events stay for a later flush. All list access
 * is synchronized on the buffer, and shutdown is just a final flush.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class PendingEventBuffer {
    private static final String TAG = PendingEventBuffer.class.getSimpleName();
    private final ExperimentSource source;
    private final List<Flags> pending = new ArrayList<>();

    PendingEventBuffer(ExperimentSource source) {
        this.source = source;
    }

    synchronized void add(Flags event) {
        pending.add(event);
    }

    synchronized int size() {
        return pending.size();
    }

    synchronized void flush() {
        // An empty buffer returns without opening a write session.
        if (pending.isEmpty()) {
            return;
        }
        SettingsWriter session = source.getDatabase().openWriteSession();
        boolean written = false;
        try {
            writeTo(session);
            session.setSuccessful();
            written = true;
        } finally {
            session.endTransaction();
        }
        if (written) {
            onCommitted();
        }
    }

    synchronized void writeTo(SettingsWriter session) {
        for (Flags event : pending) {
            try {
                session.add(event.toJson());
            } catch (JSONException e) {
                Logger.error(TAG, "", e);
            }
        }
    }

    synchronized void onCommitted() {
        pending.clear();
    }

    void shutdown() {
        flush();
    }
}
