package com.apptimize;

import android.app.Activity;

class RunnableActivityAction implements ActivityAction {
    final ActivityTracker tracker;
    final Runnable task;

    RunnableActivityAction(ActivityTracker tracker, Runnable task) {
        this.tracker = tracker;
        this.task = task;
    }

    @Override
    public void perform(Activity activity) {
        task.run();
    }
}
