/*
 * Static helpers that write verbose log lines under the class's tag: fixed open and close markers,
 * and a label followed directly by the target's string form.
 */
package com.apptimize;

final class TraceLog {
    private static final String TAG = TraceLog.class.getSimpleName();

    private TraceLog() {
    }

    static void traceOpen() {
        Logger.verbose(TAG, "open");
    }

    static void traceClose() {
        Logger.verbose(TAG, "close");
    }

    static void trace(String label, Object target) {
        Logger.verbose(TAG, label + target);
    }
}
