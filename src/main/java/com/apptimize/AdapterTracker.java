package com.apptimize;

import android.widget.AdapterView;

/**
 * Finds the tracked entry of an AdapterView and runs its click work through the ActivityTracker.
 */
class AdapterTracker {
    static final String TAG = AdapterTracker.class.getSimpleName();
    final WeakableCache<AdapterView> entries;
    final ActivityTracker executor;

    AdapterTracker(WeakableCache<AdapterView> entries, ActivityTracker executor) {
        this.entries = entries;
        this.executor = executor;
    }
}
