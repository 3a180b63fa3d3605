package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements ActivityListener {
    final ViewTrackingManager owner;

    ActivityLifecycleListener(ViewTrackingManager owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (this.owner.isActivityEnabled(activity)) {
            MethodHooks.disableDebug();
            this.owner.callbacks.dispatch(this.owner.getActivityEntry(activity).getState());
            ViewTrackingManager.access$1600(this.owner, this.owner.getActivityEntry(activity), CacheFlags.of(activity));
            if (!ActivityTracker.interrupted) {
                return;
            }
        }
        MethodHooks.enableDebug();
        this.owner.callbacks.dispatch(ViewTrackingManager.access$1700(this.owner, activity));
        ViewTrackingManager.access$1600(this.owner, null, CacheFlags.of(activity));
    }
}
