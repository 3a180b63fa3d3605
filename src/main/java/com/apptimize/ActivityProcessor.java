/*
 * Runnable that defers one tracker.processActivity(activity) call, so it can be queued and run
 * later.
 */
package com.apptimize;

import android.app.Activity;

class ActivityProcessor implements Runnable {
    final ActivityTracker tracker;
    final Activity activity;

    ActivityProcessor(ActivityTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public void run() {
        tracker.processActivity(activity);
    }
}
