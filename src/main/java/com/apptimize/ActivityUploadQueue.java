package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

class ActivityUploadQueue {
    final ActivityTracker tracker;

    private Activity activity;
    private final Queue<ActivityListener> pending;

    private ActivityUploadQueue(final ActivityTracker activityTracker) {
        this.tracker = activityTracker;
        pending = new LinkedList<ActivityListener>();
    }

    synchronized public void setActivity(Activity activity) {
        this.activity = activity;
    }

    synchronized public void clearActivity(Activity activity) {
        if (activity == this.activity) {
            this.activity = null;
        }
    }

    synchronized public void enqueue(final ActivityListener listener) {
        pending.add(listener);
    }

    synchronized public ActivityListener dequeueFor(Activity activity) {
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
