/*
 * When run, asks the manager to refresh with two empty maps; Collections.emptyMap is immutable, so
 * refresh must not write to them.
 */
package com.apptimize;

import java.util.Collections;

class SnapshotListener implements Runnable {
    final ExperimentManager manager;

    SnapshotListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
