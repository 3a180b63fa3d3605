/*
 * Runnable that calls ViewBinder.applyOverrides for every PropertyFactory in binder.values except
 * the one it was built with. It works on a copy of the key set, so binder.values itself is not
 * changed.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

// writes one property override of a binder back to its view
class ApplyValueTask implements Runnable {
    private final ViewBinder binder;
    private final PropertyFactory<?, ?, ?> handler;

    ApplyValueTask(ViewBinder binder, PropertyFactory<?, ?, ?> handler, View view) {
        this.binder = binder;
        this.handler = handler;
    }

    @Override
    public void run() {
        Set<PropertyFactory> others = new HashSet<PropertyFactory>(binder.values.keySet());
        others.remove(handler);
        ViewBinder.applyOverrides(binder, others);
    }
}
