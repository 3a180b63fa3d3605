package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class SyncCoordinator {
    abstract Messenger getServiceMessenger();

    abstract void onSyncRequest(Message msg);

    abstract void onBroadcast(Message msg);

    abstract void broadcastUpdate(String key, long timestamp);
}
