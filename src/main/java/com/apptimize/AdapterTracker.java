/*
 * Holder of a WeakableCache of entries and the ActivityTracker it was given, with TAG set to the
 * class's simple name.
 */
package com.apptimize;

/**
 * Finds the tracked entry of an AdapterView and runs its click work through the ActivityTracker.
 */
class AdapterTracker {
    static final String TAG = AdapterTracker.class.getSimpleName();
    final WeakableCache<Object> entries;
    final ActivityTracker tracker;

    AdapterTracker(WeakableCache<Object> entries, ActivityTracker tracker) {
        this.entries = entries;
        this.tracker = tracker;
    }
}
