package com.apptimize;

/**
 * Base for timestamped conditions; the timestamp is fixed at construction, while stopFlag is
 * static and shared by every instance.
 */
abstract class Condition {
    static int stopFlag;
    private final long timestamp;

    Condition(long timestamp) {
        this.timestamp = timestamp;
    }

    long getTimestamp() {
        return timestamp;
    }
}
