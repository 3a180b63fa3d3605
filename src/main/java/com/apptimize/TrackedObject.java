package com.apptimize;

import java.lang.ref.WeakReference;

/** An object (such as a fragment) whose events the view tracking follows, with the last event seen. */
class TrackedObject {
    final WeakReference<Object> target;
    int lastAction;

    TrackedObject(Object target) {
        this.target = new WeakReference<Object>(target);
    }
}
