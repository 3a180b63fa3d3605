package com.apptimize;

import java.util.Map;

class ForwardingListener implements EventListener {
    final DashboardConnector syncClient;

    ForwardingListener(DashboardConnector syncClient) {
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
