package com.apptimize;

class SyncTask {
    final String clientVersion;

    SyncTask(String clientVersion) {
        this.clientVersion = clientVersion;
    }
}
