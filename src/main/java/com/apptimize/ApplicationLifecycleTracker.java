/*
 * LifecycleSource that covers the whole app at once. create registers an
 * ActivityLifecycleDispatcher on the Application, and activity listeners collect in a
 * copy-on-write list. Fragment listeners are handed to a LifecycleHooks built with the context's
 * class loader.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LifecycleSource fed by Application.ActivityLifecycleCallbacks.
 */
public class ApplicationLifecycleTracker implements LifecycleSource {
    final List<ActivityListener> listeners = new CopyOnWriteArrayList<ActivityListener>();
    private final LifecycleHooks bridge;

    /**
     * Private, so instances only come from create, which always registers the callbacks.
     */
    private ApplicationLifecycleTracker(ClassLoader classLoader) {
        bridge = new LifecycleHooks(classLoader);
    }

    static ApplicationLifecycleTracker create(Context context) {
        // The application context must be an Application; anything else fails the cast with
        // ClassCastException.
        ApplicationLifecycleTracker tracker = new ApplicationLifecycleTracker(context.getClassLoader());
        ((Application) context.getApplicationContext())
                .registerActivityLifecycleCallbacks(new ActivityLifecycleDispatcher(tracker));
        return tracker;
    }

    @Override
    public void hookActivity(Activity activity) {
        // The application callbacks already cover every activity.
    }

    @Override
    public void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addFragmentListener(FragmentLifecycleListener listener) {
        bridge.addListener(listener);
    }
}
