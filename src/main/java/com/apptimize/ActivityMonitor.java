/*
 * Bridges lifecycle events to app state. It subscribes itself to the given LifecycleSource in its
 * constructor, forwards only start and stop events to AppStateMonitor, and ignores the rest.
 */
package com.apptimize;

import android.app.Activity;

final class ActivityMonitor implements ActivityListener {
    private final AppStateMonitor appState;

    ActivityMonitor(LifecycleSource source, AppStateMonitor appState) {
        this.appState = appState;
        // Registering here hands out this before construction ends. appState is assigned first, so
        // an early event finds it already set.
        source.addListener(this);
    }

    @Override
    public void onCreated(Activity activity) {
    }

    @Override
    public void onStarted(Activity activity) {
        appState.onActivityStarted();
    }

    @Override
    public void onResumed(Activity activity) {
    }

    @Override
    public void onPaused(Activity activity) {
    }

    @Override
    public void onStopped(Activity activity) {
        appState.onActivityStopped(activity);
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
    }
}
