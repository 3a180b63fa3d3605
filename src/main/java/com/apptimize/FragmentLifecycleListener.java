/*
 * Each callback gets the fragment as a plain Object, so one listener can serve any fragment class,
 * while the view and activity arguments come typed.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Receives the lifecycle events of fragments.
 */
interface FragmentLifecycleListener {
    void onStart(Object fragment);

    void onResume(Object fragment);

    void onActivityCreated(Object fragment, Activity activity);

    void onPause(Object fragment);

    void onViewCreated(Object fragment, View view);
}
