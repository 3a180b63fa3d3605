package com.apptimize;

import android.app.Activity;

final class ScreenMonitor implements ActivityListener {
    private static final String TAG = ScreenMonitor.class.getSimpleName();

    ScreenMonitor(LifecycleSource source) {
        source.addListener(this);
    }

    @Override
    public void onCreated(Activity activity) {
    }

    @Override
    public void onStarted(Activity activity) {
    }

    @Override
    public void onResumed(Activity activity) {
        Logger.verboseTagged(TAG, activity.getClass().getName());
    }

    @Override
    public void onPaused(Activity activity) {
    }

    @Override
    public void onStopped(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
    }
}
