package com.apptimize;

class SyncTracker {
    void track(EventSyncManager manager) {
    }
}
