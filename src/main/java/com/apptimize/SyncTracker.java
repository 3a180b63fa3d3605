package com.apptimize;

class SyncTracker {
    EventSyncManager manager;

    void track(EventSyncManager manager) {
        this.manager = manager;
    }
}
