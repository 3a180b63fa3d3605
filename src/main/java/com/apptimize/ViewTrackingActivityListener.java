package com.apptimize;

import android.app.Activity;

class ViewTrackingActivityListener implements ActivityLifecycleListener
{
    final ViewTrackingManager viewTrackingManager;

    private ViewTrackingActivityListener(ViewTrackingManager viewTrackingManager) {
        this.viewTrackingManager = viewTrackingManager;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        viewTrackingManager.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        viewTrackingManager.onActivityStopped(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        viewTrackingManager.onActivityDestroyed(activity);
    }
}
