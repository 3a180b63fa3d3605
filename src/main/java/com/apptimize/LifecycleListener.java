/*
 * Callbacks for the app coming to the foreground and for each activity's start and stop.
 */
package com.apptimize;

import android.app.Activity;

public interface LifecycleListener {

    void onForeground();

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
