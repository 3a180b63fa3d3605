/*
 * Callback through which a listener receives a new experiment snapshot together with its refresh
 * result.
 */
package com.apptimize;

interface DataListener {
    void onResultsChanged(ExperimentSnapshot snapshot, RefreshResult result);
}
