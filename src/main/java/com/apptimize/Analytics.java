/*
 * Static logger for SDK events. track and logValue build one message string, and log passes it to
 * Logger.verboseTaggedRemoteOnly only after init has set the volatile enabled flag. Messages sent
 * before init are dropped.
 */
package com.apptimize;

import android.content.Context;

final class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();
    private static volatile boolean enabled;

    private Analytics() {
    }

    static void init(ClientConfig config, Context context) {
        enabled = true;
    }

    static void track(String name) {
        log(name);
    }

    static void track(String name, Object detail) {
        log(name + " " + detail);
    }

    static void log(String message) {
        if (enabled) {
            Logger.verboseTaggedRemoteOnly(TAG, message);
        }
    }

    static void logValue(String message, long value) {
        log(message + value);
    }
}
