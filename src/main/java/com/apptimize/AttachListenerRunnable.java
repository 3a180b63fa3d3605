/*
 * Runnable that, when run, calls ViewBinder.applyOverrides for the held binder with an empty set
 * of extra property factories.
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;

// writes a binder's overrides to its view once the view is reached on its thread
class AttachListenerRunnable implements Runnable {
    private final ViewBinder binder;

    AttachListenerRunnable(ViewBinder binder, View view) {
        this.binder = binder;
    }

    @Override
    public void run() {
        ViewBinder.applyOverrides(binder, Collections.<PropertyFactory>emptySet());
    }
}
