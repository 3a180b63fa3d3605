/*
 * An activity action that ignores the activity it is given and runs its wrapped task; the tracker
 * argument is not kept.
 */
package com.apptimize;

import android.app.Activity;

class RunnableActivityAction implements ActivityAction {
    final Runnable task;

    RunnableActivityAction(ActivityTracker tracker, Runnable task) {
        this.task = task;
    }

    @Override
    public void perform(Activity activity) {
        task.run();
    }
}
