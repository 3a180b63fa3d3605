package com.apptimize;

import android.app.Activity;

class ActivityCallback implements ActivityListener {
    final ActivityHost host;

    ActivityCallback(final ActivityHost host) {
        this.host = host;
    }

    @Override
    public void onActivity(final Activity activity) {
        host.handleActivity(activity);
    }
}
