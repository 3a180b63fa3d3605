/*
 * Holds the tracker and the posted runnable; run wraps the wrapper itself in a DelegatingRunnable
 * and passes that to the tracker's runTracked.
 */
package com.apptimize;

/**
 * Runs a task posted to a view as tracked work of its ActivityTracker.
 */
class ExecutorWrapper implements Runnable {
    final ActivityTracker tracker;
    final Runnable runnable;

    ExecutorWrapper(ActivityTracker tracker, Runnable runnable) {
        this.tracker = tracker;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        tracker.runTracked(new DelegatingRunnable(this));
    }
}
