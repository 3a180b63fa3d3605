/*
 * On each results change, resends the keys through the dashboard connector, but only while it is
 * connected; the snapshot and result are not read.
 */
package com.apptimize;

class StateChangeListener implements DataListener {
    final DashboardConnector connector;

    StateChangeListener(DashboardConnector connector) {
        this.connector = connector;
    }

    public void onResultsChanged(ExperimentSnapshot snapshot, RefreshResult result) {
        if (connector.isConnected()) {
            connector.sendKeys();
        }
    }
}
