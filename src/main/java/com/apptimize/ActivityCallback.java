/*
 * Adapts an ActivityHost to ActivityAction: perform hands each activity straight to the host's
 * handleActivity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallback implements ActivityAction {
    final ActivityHost host;

    ActivityCallback(final ActivityHost host) {
        this.host = host;
    }

    @Override
    public void perform(final Activity activity) {
        host.handleActivity(activity);
    }
}
