/*
 * Handles an activity resume by switching view hooks on or off, dispatching a state to the owner's
 * callbacks and applying an entry. An enabled activity gets its stored entry dispatched and
 * applied; a disabled one gets a fresh state and a null entry.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener {
    final ViewTrackingManager owner;

    ActivityLifecycleListener(ViewTrackingManager owner) {
        this.owner = owner;
    }

    public void onActivityResumed(Activity activity) {
        if (this.owner.isActivityEnabled(activity)) {
            MethodHooks.resumeViewHooks();
            this.owner.callbacks.dispatch(this.owner.getActivityEntry(activity).getState());
            this.owner.applyEntry(this.owner.getActivityEntry(activity), CacheFlags.of(activity));
            // When ActivityTracker.interrupted is set, control falls through, so the suspend path
            // runs after the enabled path.
            if (!ActivityTracker.interrupted) {
                return;
            }
        }
        MethodHooks.suspendViewHooks();
        this.owner.callbacks.dispatch(this.owner.newState(activity));
        this.owner.applyEntry(null, CacheFlags.of(activity));
    }
}
