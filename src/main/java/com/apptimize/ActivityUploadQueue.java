/*
 * Holds a first-in, first-out queue of ActivityAction items and the one Activity currently
 * attached, and hands actions out only to that attached Activity. Every method synchronizes on the
 * instance, so the activity and the queue can be used from different threads.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

class ActivityUploadQueue {
    final ActivityTracker tracker;

    private Activity activity;
    private final Queue<ActivityAction> pending;

    ActivityUploadQueue(final ActivityTracker activityTracker) {
        this.tracker = activityTracker;
        pending = new LinkedList<ActivityAction>();
    }

    synchronized public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The check is by identity, so when an older Activity detaches after a newer one was set, the
     * newer one stays attached.
     */
    synchronized public void clearActivity(Activity activity) {
        if (activity == this.activity) {
            this.activity = null;
        }
    }

    synchronized public void enqueue(final ActivityAction action) {
        pending.add(action);
    }

    /**
     * Returns null both when the caller is not the attached Activity and when nothing is pending,
     * and leaves the queue untouched in both cases.
     */
    synchronized public ActivityAction dequeueFor(Activity activity) {
        if (activity != this.activity) {
            return null;
        }

        if (pending.isEmpty()) {
            return null;
        }
        return pending.remove();
    }

    public synchronized Activity getActivity() {
        return this.activity;
    }
}
