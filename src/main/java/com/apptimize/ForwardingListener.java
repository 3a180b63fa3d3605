package com.apptimize;

import java.util.Map;

class ForwardingListener implements EventSink {
    final SyncClient syncClient;

    private ForwardingListener(SyncClient syncClient) {
        this.syncClient = syncClient;
    }

    @Override
    public void sendAfter(long elapsed) {
        syncClient.sendTimestamp(elapsed);
    }

    @Override
    public void send(String name, SyncKey rules, Map<String, Object> properties) {
        syncClient.sendEvent(name, rules, properties);
    }
}
