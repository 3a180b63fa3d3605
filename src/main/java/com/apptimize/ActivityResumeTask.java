/*
 * Holds a host and an activity, fixed at construction, so that running the task later forwards
 * that activity to the host's resumed callback.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask implements Runnable {
    final ActivityHost         host;
    final Activity             activity;

    ActivityResumeTask(ActivityHost host, Activity activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.host.onActivityResumed(this.activity);
    }
}
