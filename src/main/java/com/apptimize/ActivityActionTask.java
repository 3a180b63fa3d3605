/*
 * Runnable that pairs an ActivityAction with one activity, so perform can be queued and called
 * later on whichever thread runs it.
 */
package com.apptimize;

import android.app.Activity;

class ActivityActionTask implements Runnable {
    final ActivityAction action;
    final Activity activity;

    ActivityActionTask(ActivityTracker tracker, ActivityAction action, Activity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        action.perform(activity);
    }
}
