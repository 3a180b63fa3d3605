/*
 * Forwards activity lifecycle events to a ViewTrackingManager. Start, stop, resume, pause and
 * destroy each call the matching manager method with the same activity, while create and
 * save-instance-state are ignored.
 */
package com.apptimize;

import android.app.Activity;

class ViewTrackingActivityListener implements ActivityListener
{
    final ViewTrackingManager viewTrackingManager;

    ViewTrackingActivityListener(ViewTrackingManager viewTrackingManager) {
        this.viewTrackingManager = viewTrackingManager;
    }

    @Override
    public void onStarted(Activity activity) {
        viewTrackingManager.onActivityStarted(activity);
    }

    @Override
    public void onStopped(Activity activity) {
        viewTrackingManager.onActivityStopped(activity);
    }

    @Override
    public void onResumed(Activity activity) {
        viewTrackingManager.onResumed(activity);
    }

    /**
     * No call is made for saved state or creation, so the manager first hears of an activity when
     * it starts.
     */
    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onPaused(Activity activity) {
        viewTrackingManager.onPaused(activity);
    }

    @Override
    public void onCreated(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
        viewTrackingManager.onActivityDestroyed(activity);
    }
}
