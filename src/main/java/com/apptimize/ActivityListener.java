/*
 * One callback per activity lifecycle step. ActivityMonitor implements it, and sources such as
 * ApplicationLifecycleTracker collect listeners of this type.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Receives the lifecycle events of every activity of the app.
 */
interface ActivityListener {
    void onCreated(Activity activity);

    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onStopped(Activity activity);

    void onSaveInstanceState(Activity activity);

    void onDestroyed(Activity activity);
}
