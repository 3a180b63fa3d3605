package com.apptimize;

import android.app.Activity;

class ActivityForwarder implements ActivityListener {
    final HostCallbacks owner;

    ActivityForwarder(HostCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityHost.onActivity(owner.outer, activity);
    }
}
