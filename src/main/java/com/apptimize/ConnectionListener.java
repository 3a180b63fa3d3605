/*
 * Bridges connection events to the DashboardConnector: messages are forwarded along with the
 * connector's config, and both connecting and disconnecting mark the connector not ready.
 */
package com.apptimize;

import org.json.JSONObject;

class ConnectionListener implements JsonCallback {
    final DashboardConnector connector;

    ConnectionListener(DashboardConnector connector) {
        this.connector = connector;
    }

    // A message from the dashboard
    public void onMessage(JSONObject result) {
        connector.handleMessage(result, connector.config);
    }

    // Connected: tell the dashboard this device's user and variables; it says when it is ready
    public void onConnected() {
        connector.setReady(false);
        // Sends the experiment manager's API key as the user id, followed by the variables.
        connector.sendUserId(connector.experimentManager.getApiKey());
        connector.sendVariables();
    }

    // Disconnected
    public void onDisconnected() {
        connector.setReady(false);
    }
}
