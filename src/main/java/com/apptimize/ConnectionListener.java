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

    // Connected: the dashboard says when it is ready
    public void onCancel() {
        connector.setReady(false);
    }

    // Disconnected
    public void onComplete() {
        connector.setReady(false);
    }
}
