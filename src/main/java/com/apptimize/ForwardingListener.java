/*
 * Relays participation and event callbacks unchanged to a DashboardConnector, which does the
 * actual sending.
 */
package com.apptimize;

import java.util.Map;

class ForwardingListener implements EventListener {
    final DashboardConnector connector;

    ForwardingListener(DashboardConnector connector) {
        this.connector = connector;
    }

    @Override
    public void sendParticipation(long experimentId) {
        connector.sendParticipation(experimentId);
    }

    @Override
    public void send(String name, SyncKey eventType, Map<String, Object> properties) {
        connector.sendEvent(name, eventType, properties);
    }
}
