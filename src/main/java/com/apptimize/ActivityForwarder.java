/*
 * ActivityAction that passes each performed activity, with its owner's host, to
 * ActivityHost.onActivity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityForwarder implements ActivityAction {
    final HostCallbacks owner;

    ActivityForwarder(HostCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public void perform(Activity activity) {
        ActivityHost.onActivity(owner.host, activity);
    }
}
