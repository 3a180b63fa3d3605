package com.apptimize;

import org.json.JSONObject;

class ConnectionListener implements JsonCallback {
    final DashboardConnector connector;

    ConnectionListener(DashboardConnector connector) {
        this.connector = connector;
    }

    // A message from the dashboard
    public void onResult(JSONObject result) {
        connector.handleMessage(result, connector.options);
    }

    // Connected: tell the dashboard this device's user and variables; it says when it is ready
    public void onCancel() {
        connector.setReady(false);
        connector.sendUserId(connector.stateStore.getApiKey());
        connector.sendVariables();
    }

    // Disconnected
    public void onComplete() {
        connector.setReady(false);
    }
}
