/*
 * Takes activities to hook and registers listeners for activity and fragment lifecycle events.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A source of activity and fragment lifecycle events.
 */
interface LifecycleSource {
    void hookActivity(Activity activity);

    void addListener(ActivityListener listener);

    void addFragmentListener(FragmentLifecycleListener listener);
}
