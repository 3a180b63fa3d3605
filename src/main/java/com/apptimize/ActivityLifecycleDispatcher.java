/*
 * Forwards each Android activity lifecycle callback to the ActivityListener objects held in the
 * owning ApplicationLifecycleTracker's listeners collection. Every callback follows the same
 * pattern: it reads the shared verbose flag, walks the listeners in iterator order, and calls the
 * matching listener method with the activity. When that flag is set, the walk ends after the first
 * listener. The Bundle arguments are not passed on, so listeners only ever receive the activity.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.Iterator;

class ActivityLifecycleDispatcher implements
        android.app.Application.ActivityLifecycleCallbacks {
    /**
     * Source of the listener collection. It is read afresh on every callback, so listeners added
     * to the tracker after construction are still reached.
     */
    final ApplicationLifecycleTracker owner;

    ActivityLifecycleDispatcher(ApplicationLifecycleTracker tracker) {
        owner = tracker;
    }

    public void onActivityCreated(Activity activity,
                                  Bundle savedInstanceState) {
        boolean debug = ActivityLifecycleTracker.verbose;
        // The raw Iterator needs a cast on each element. Any element that is not an
        // ActivityListener throws ClassCastException partway through dispatch, and the listeners
        // after it are not called.
        Iterator i = owner.listeners.iterator();
        while (i.hasNext()) {
            ((ActivityListener) i.next()).onCreated(activity);
            if (debug) break;
        }
    }

    public void onActivityStarted(Activity activity) {
        boolean debug = ActivityLifecycleTracker.verbose;
        Iterator i = owner.listeners.iterator();
        while (i.hasNext()) {
            ((ActivityListener) i.next()).onStarted(activity);
            if (debug) break;
        }
    }

    public void onActivityResumed(Activity activity) {
        boolean debug = ActivityLifecycleTracker.verbose;
        Iterator i = owner.listeners.iterator();
        while (i.hasNext()) {
            ((ActivityListener) i.next()).onResumed(activity);
            if (debug) break;
        }
    }

    public void onActivityPaused(Activity activity) {
        boolean debug = ActivityLifecycleTracker.verbose;
        Iterator i = owner.listeners.iterator();
        while (i.hasNext()) {
            ((ActivityListener) i.next()).onPaused(activity);
            if (debug) break;
        }
    }

    public void onActivityStopped(Activity activity) {
        boolean debug = ActivityLifecycleTracker.verbose;
        Iterator i = owner.listeners.iterator();
        while (i.hasNext()) {
            ((ActivityListener) i.next()).onStopped(activity);
            if (debug) break;
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        boolean debug = ActivityLifecycleTracker.verbose;
        Iterator i = owner.listeners.iterator();
        while (i.hasNext()) {
            ((ActivityListener) i.next()).onSaveInstanceState(activity);
            if (debug) break;
        }
    }

    public void onActivityDestroyed(Activity activity) {
        boolean debug = ActivityLifecycleTracker.verbose;
        Iterator i = owner.listeners.iterator();
        while (i.hasNext()) {
            ((ActivityListener) i.next()).onDestroyed(activity);
            if (debug) break;
        }
    }

}
