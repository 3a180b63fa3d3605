/*
 * Pairs a task with a tracker, so that running it goes through tracker.runTracked rather than
 * calling the task directly.
 */
package com.apptimize;

class TrackedRunnable implements Runnable {
    final ActivityTracker tracker;
    final Runnable task;

    TrackedRunnable(ActivityTracker tracker, Runnable task) {
        this.tracker = tracker;
        this.task = task;
    }

    @Override
    public void run() {
        tracker.runTracked(task);
    }
}
